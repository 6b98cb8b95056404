/*
 * Runs an ANT channel with device type 0x7C as master or slave, and keeps its outgoing eight-byte
 * payload current. The constructor opens the channel and attaches the inner callback, which
 * handles every message from it. Received data is stored in the shared ChannelInfo and reported to
 * the listener, and the next page is then written into the shared ANTHr.anthrservice.pageSpeed
 * buffer and handed to the channel. Speed and distance come from static state in ANTHr.powerSim
 * and ANTHrReceiver, and incoming data can set request flags on ANTHr.anthrservice that change
 * which page is built next. Errors, channel death, search timeout and close all mark the
 * ChannelInfo dead and notify the listener.
 */
package com.ixmetia.hr2vp.plugin;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Random;

public class SpeedChannelController {
	private static final String TAG = "HR2VP" + SpeedChannelController.class.getSimpleName();

	private static final int CHANNEL_SPEED_DEVICE_TYPE = 0x7C;
	//Channel period
	private static final int CHANNEL_SPEED_PERIOD = 8134;
	private static final int CHANNEL_SPEED_TRANSMISSION_TYPE = 5;
	//RF frequency
	private static final int CHANNEL_SPEED_FREQUENCY = 57;

	private static Random randGen = new Random();

	private ChannelEventCallback mChannelEventCallback = new ChannelEventCallback();
	/**
	 * Flipped on every received message. The page-building block runs only when this is true or a
	 * request is pending, so routine pages change on every second message.
	 */
	private Boolean eventCountBit = false;

	public static abstract class ChannelBroadcastListener
	{
		public abstract void onBroadcastChanged(ChannelInfo newInfo);
	}

	private boolean mIsOpen;
	/**
	 * The same object goes to the listener on every callback and is changed in place.
	 */
	private ChannelInfo mChannelInfo;
	private ChannelBroadcastListener mChannelBroadcastListener;
	private AntChannel mAntChannel;

	/**
	 * Opens the channel at once. The listener must be non-null, because a failed open reports
	 * through it before the constructor returns.
	 */
	public SpeedChannelController(AntChannel antChannel, boolean isMaster, int deviceNumber, ChannelBroadcastListener mChannelBroadcastListener)
	{
		mAntChannel = antChannel;
		mChannelInfo = new ChannelInfo(deviceNumber, isMaster, 0);
		this.mChannelBroadcastListener = mChannelBroadcastListener;
		openChannel();
	}
	
    /**
     * Returns whether the channel is open afterwards. This is true also when it was already open,
     * and false when there is no AntChannel or a command failed.
     */
    boolean openChannel() 
    {
		if (mAntChannel != null)
		{
			if(mIsOpen) {
				Log.w(TAG, "Channel was already open");
			} else {
				ChannelType type = mChannelInfo.isMaster? ChannelType.BIDIRECTIONAL_MASTER : ChannelType.BIDIRECTIONAL_SLAVE;
				ChannelId id = new ChannelId(mChannelInfo.deviceNumber, CHANNEL_SPEED_DEVICE_TYPE, CHANNEL_SPEED_TRANSMISSION_TYPE);

				try {
					// The handler is attached before assign and open, so events from the newly
					// opened channel reach the callback.
					mAntChannel.setChannelEventHandler(mChannelEventCallback);
					mAntChannel.assign(type);
					mAntChannel.setChannelId(id);
					mAntChannel.setPeriod(CHANNEL_SPEED_PERIOD);
					mAntChannel.setRfFrequency(CHANNEL_SPEED_FREQUENCY);

                    // The first transmissions carry whatever pageSpeed holds now; later pages
                    // replace it from the callback.
                    mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					mAntChannel.open();

					mIsOpen = true;
					Log.d(TAG, "Opened channel with device number: " + mChannelInfo.deviceNumber);
				} catch (RemoteException e) {
					channelError(e);
				} catch (AntCommandFailedException e) {
					channelError("Open failed", e);
				}
			}
		} else {
			Log.w(TAG, "No channel available");
		}
		return mIsOpen;
	}
	
	public ChannelInfo getCurrentInfo()
	{
		return mChannelInfo;
	}
	
	/**
	 * Passes the reason to ChannelInfo.die, then pushes the same ChannelInfo object to the
	 * listener; every failure path surfaces this way.
	 */
	void displayChannelError(String error)
	{
		mChannelInfo.die(error);
		mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);
	}
	
	void channelError(RemoteException e)
	{
		Log.e(TAG, "Remote service communication failed.");
		
		String error = "Remote service communication failed.";
		displayChannelError(error);
	}
	
	/**
	 * Logs the initiating id and raw code when the ANT stack returned a response message.
	 * Otherwise it logs the attempted message id and the failure reason, then releases the
	 * channel.
	 */
	void channelError(String msg, AntCommandFailedException e)
	{
		StringBuilder error = new StringBuilder();
		//This may be a wrapped exception from an ANT Command, so output the underlying error
		if(e.getResponseMessage() != null)
		{
			String initiatingMessageId = "0x"+Integer.toHexString(e.getResponseMessage().getInitiatingMessageId());
			String responseCode = "0x"+Integer.toHexString(e.getResponseMessage().getRawResponseCode());
			
			error
			.append(msg)
			.append(". Command ")
			.append(initiatingMessageId)
			.append(" failed with code ")
			.append(responseCode);
		} else {
			String messageCode = "0x"+Integer.toHexString(e.getAttemptedMessageType().getMessageId());
			String failureReason = e.getFailureReason().toString();
			
			error
			.append(msg)
			.append(". Command ")
			.append(messageCode)
			.append(" failed with reason ")
			.append(failureReason);
		}
		Log.e(TAG, error.toString());
		
		mAntChannel.release();
		
		// The listener sees only this generic text; the details go to the log.
		displayChannelError("ANT Command Failed");
	}
	
	public class ChannelEventCallback implements IAntChannelEventHandler 
	{
		@Override
		public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) 
		{
			byte[] data = null;
			eventCountBit = !eventCountBit;
			// message counter cycles through 0..131
            ANTHr.anthrservice.cntsp++;
            // Example: after 131 the next message gives 132 % 132 = 0, so counts 64, 65, 130 and
            // 131 each recur once per 132 messages.
            ANTHr.anthrservice.cntsp = ANTHr.anthrservice.cntsp % 132;

			switch(messageType)
			{
				case BROADCAST_DATA:
					data = new BroadcastDataMessage(antParcel).getPayload();
				    updateData(data);
					break;
				case ACKNOWLEDGED_DATA:
					data = new AcknowledgedDataMessage(antParcel).getPayload();
					updateData(data);
					break;
				case CHANNEL_EVENT:
					ChannelEventMessage eventMessage = new ChannelEventMessage(antParcel);
					
					switch(eventMessage.getEventCode())
					{
						// On each transmit event the listener first sees the current info. Then
						// the first byte of its stored payload is incremented, wrapping as a byte.
						case TX:
							mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);
							mChannelInfo.broadcastData[0]++;
							break;
						case RX_SEARCH_TIMEOUT:
							displayChannelError("No Device Found");
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			// Branches are tried in priority order and each builds one page. The order is a
			// capabilities request (page 22), a pending acknowledged page 80, page 80 on counts 64
			// or 65 or while manufacturer requests remain, page 81 on counts 130 or 131, otherwise
			// page 1 or 2 by count. A pending request bypasses the every-second-message gate.
			if (eventCountBit || ANTHr.anthrservice.pendingSpeedCapabilitiesRequest || ANTHr.anthrservice.pendingManufacturerSpeedPageAcknowledged || ANTHr.anthrservice.pendingSpeedManufacturerRequest > 0) {
				// The flag is cleared before sending, so if setBroadcastData throws, this request
				// is not tried again.
				if (ANTHr.anthrservice.pendingSpeedCapabilitiesRequest) {
					ANTHr.anthrservice.pendingSpeedCapabilitiesRequest = false;
					ANTHr.anthrservice.pageSpeed[0] = 22;//page 22
					ANTHr.anthrservice.pageSpeed[1] = 4;//capabilities
					ANTHr.anthrservice.pageSpeed[2] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[3] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[4] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[5] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[6] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[7] = (byte) 255;
					try {
						mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {

					}
                    return;
				} else if(ANTHr.anthrservice.pendingManufacturerSpeedPageAcknowledged){
                    ANTHr.anthrservice.pendingManufacturerSpeedPageAcknowledged = false;
					ANTHr.anthrservice.pageSpeed[0] = 80;//page 80
					ANTHr.anthrservice.pageSpeed[1] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[2] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[3] = 1;
					ANTHr.anthrservice.pageSpeed[4] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[5] = 0;
					ANTHr.anthrservice.pageSpeed[6] = 1;
					ANTHr.anthrservice.pageSpeed[7] = 0;
					try {
						mAntChannel.startSendAcknowledgedData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {
						// Unlike the broadcast pages, a failed acknowledged send sets its flag
						// again, so the next message retries it.
						ANTHr.anthrservice.pendingManufacturerSpeedPageAcknowledged = true;
					}
                    return;
				} else if (ANTHr.anthrservice.cntsp == 64 + 0 || ANTHr.anthrservice.cntsp == 64 + 1 || ANTHr.anthrservice.pendingSpeedManufacturerRequest > 0) {

                    // The count is decremented on every entry to this branch, including entries
                    // triggered only by counts 64 or 65.
                    ANTHr.anthrservice.pendingSpeedManufacturerRequest--;
					ANTHr.anthrservice.pageSpeed[0] = 80;//page 80
					ANTHr.anthrservice.pageSpeed[1] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[2] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[3] = 1;
					ANTHr.anthrservice.pageSpeed[4] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[5] = 0;
					ANTHr.anthrservice.pageSpeed[6] = 1;
					ANTHr.anthrservice.pageSpeed[7] = 0;
					try {
						mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {

					}
                    return;
				} else if (ANTHr.anthrservice.cntsp == 128 + 2 || ANTHr.anthrservice.cntsp == 128 + 3) {
					ANTHr.anthrservice.pageSpeed[0] = 81;//page 81
					ANTHr.anthrservice.pageSpeed[1] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[2] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[3] = 2;
					ANTHr.anthrservice.pageSpeed[4] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[5] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[6] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[7] = (byte) 255;
					try {
						mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {

					}
                    return;
				}else if (ANTHr.anthrservice.cntsp % 4 == 0 || ANTHr.anthrservice.cntsp % 4 == 1) {
                    // The integer part is cut to its low four bits and the remainder is scaled by
                    // 256, so a speed of 5.25 gives bytes 5 and 64.
                    byte upper_speed = (byte) ((int) ANTHr.powerSim.speed & 0x0F);
                    byte lower_speed = (byte) (256 * (ANTHr.powerSim.speed - upper_speed));
					// Page 1 is chosen on counts 0 and 1 of each group of four, and page 2 on
					// counts 2 and 3. With the toggle gate the two usually alternate: count 4
					// gives page 1 and count 6 gives page 2.
					ANTHr.anthrservice.pageSpeed[0] = 1;//page 1
					ANTHr.anthrservice.pageSpeed[1] = 0;
					ANTHr.anthrservice.pageSpeed[2] = 0;
					ANTHr.anthrservice.pageSpeed[3] = 0;
					ANTHr.anthrservice.pageSpeed[4] = upper_speed;//speed, integer part
					ANTHr.anthrservice.pageSpeed[5] = lower_speed;//speed, fractional part
					// Distance is divided by 2.6 and narrowed to a byte, so 26 becomes 10 and
					// larger totals wrap.
					ANTHr.anthrservice.pageSpeed[6] = (byte) (ANTHrReceiver.distancef/2.6f);//distance
					ANTHr.anthrservice.pageSpeed[7] = 0;
					try {
						mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {

					}

				} else {
                    byte upper_speed = (byte) ((int) ANTHr.powerSim.speed & 0x0F);
                    byte lower_speed = (byte) (256 * (ANTHr.powerSim.speed - upper_speed));
					// Uses the same speed encoding as page 1; the other bytes are fixed.
					ANTHr.anthrservice.pageSpeed[0] = 2;//page 2
					ANTHr.anthrservice.pageSpeed[1] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[2] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[3] = 0;
					ANTHr.anthrservice.pageSpeed[4] = upper_speed;//speed, integer part
					ANTHr.anthrservice.pageSpeed[5] = lower_speed;//speed, fractional part
					ANTHr.anthrservice.pageSpeed[6] = (byte) 255;
					ANTHr.anthrservice.pageSpeed[7] = (byte) 145;
					try {
						mAntChannel.setBroadcastData(ANTHr.anthrservice.pageSpeed);
					} catch (Exception ex) {

					}
				}
			}
		}

		@Override
		public void onChannelDeath() 
		{
			// Reported like any other failure; the channel is not released here.
			displayChannelError("Channel Death");
		}
		
		/**
		 * Stores the payload and notifies the listener before inspecting it. It assumes at least
		 * seven bytes, since it reads index 6.
		 */
		private void updateData(byte[] data)
		{
			mChannelInfo.broadcastData = data;
			
			mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);

			// 0x46 is page 70 in the numbering used above; with byte 6 equal to 0x16 it raises the
			// shared calibration flag.
			if(data[0] == (byte)0x46 && data[6] == (byte)0x16) {
				ANTHr.anthrservice.pendingCalibrationRequest = true;
			}

			// Bit 7 of byte 5 is tested on every incoming page, not only page 70. When it is set,
			// counted requests are cancelled and one acknowledged page 80 is queued instead.
			if((data[5] & 0x80) != 0) {
				ANTHr.anthrservice.pendingSpeedManufacturerRequest = 0;
				ANTHr.anthrservice.pendingManufacturerSpeedPageAcknowledged = true;
			} else if (data[0] == (byte)0x46 && data[6] == (byte)0x50){
				Log.d(TAG, "Request manufacturer data page " + data[5]);//trigger sending manu data
				// Byte 6 equal to 0x50 matches page 80. The low seven bits of byte 5 become the
				// number of page 80 broadcasts to send, so byte 5 = 4 queues four; bit 7 is always
				// clear here because the branch above took it.
				ANTHr.anthrservice.pendingSpeedManufacturerRequest = data[5] & 0x7F;
			}
		}
	}
	
	/**
	 * Releases and drops the channel, so a second call skips the release. The closed state is
	 * reported to the listener on every call, even when no channel was held.
	 */
	public void close()
	{
		if (mAntChannel != null)
		{
			mIsOpen = false;
			mAntChannel.release();
			mAntChannel = null;
		}
			
		String error = "HR Channel Closed";
		displayChannelError(error);
	}
}
