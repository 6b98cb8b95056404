/*
 * Opens an ANT channel as a heart-rate sensor in its constructor. On each TX event it rebuilds
 * ANTHr.anthrservice.pageHR from the shared beat state and the static ANTHr.hr. Opening, error
 * handling and closing follow the same steps as ChannelController. Received messages are only
 * stored and passed to the listener, and no request is answered. The page buffer and the message
 * counter live on ANTHr.anthrservice, so that object must exist before the constructor runs.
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

/**
 * ANT+ heart rate sensor carrying the session's heart rate. Each TX event loads the next page into
 * pageHR: the main page (pageNumHR), or background pages 2 and 3 four times in a row, one of them every
 * 64 messages (cnthr); the toggle bit of the page number flips every 4 messages.
 */
public class HRChannelController {
    private static final String TAG = "HR2VP" + HRChannelController.class.getSimpleName();

    /**
     * Device type 120 is ANT+ heart rate. A period of 8070 in 1/32768 s units sends about 4.06
     * pages a second on 2457 MHz.
     */
    private static final int CHANNEL_HR_DEVICE_TYPE = 120;
    //Channel period
    private static final int CHANNEL_HR_PERIOD = 8070;
    private static final int CHANNEL_HR_TRANSMISSION_TYPE = 1;
    //RF frequency
    private static final int CHANNEL_HR_FREQUENCY = 57;

    private ChannelEventCallback mChannelEventCallback = new ChannelEventCallback();

    /** Called with the shared ChannelInfo instance after every data message, TX event and error. */
    public static abstract class ChannelBroadcastListener
    {
        public abstract void onBroadcastChanged(ChannelInfo newInfo);
    }

    /**
     * Becomes true only after every open step succeeds; close sets it back to false.
     */
    private boolean mIsOpen;
    /**
     * This one instance is passed to every listener call; its broadcastData reference is replaced
     * on each update.
     */
    private ChannelInfo mChannelInfo;
    private ChannelBroadcastListener mChannelBroadcastListener;
    private AntChannel mAntChannel;

    /**
     * The listener is stored before openChannel because a failed open reports through it.
     */
    public HRChannelController(AntChannel antChannel, boolean isMaster, int deviceNumber, ChannelBroadcastListener mChannelBroadcastListener)
    {
        mAntChannel = antChannel;
        mChannelInfo = new ChannelInfo(deviceNumber, isMaster, 0);
        this.mChannelBroadcastListener = mChannelBroadcastListener;
        openChannel();
    }

    /**
     * Returns whether the channel is open after the call; with no AntChannel the method only logs
     * and returns false.
     */
    boolean openChannel()
    {
        if (mAntChannel != null)
        {
            if(mIsOpen) {
                Log.w(TAG, "Channel was already open");
            } else {
                ChannelType type = mChannelInfo.isMaster? ChannelType.BIDIRECTIONAL_MASTER : ChannelType.BIDIRECTIONAL_SLAVE;
                ChannelId id = new ChannelId(mChannelInfo.deviceNumber, CHANNEL_HR_DEVICE_TYPE, CHANNEL_HR_TRANSMISSION_TYPE);

                try {
                    mAntChannel.setChannelEventHandler(mChannelEventCallback);
                    mAntChannel.assign(type);
                    mAntChannel.setChannelId(id);
                    mAntChannel.setPeriod(CHANNEL_HR_PERIOD);
                    mAntChannel.setRfFrequency(CHANNEL_HR_FREQUENCY);

                    // The first transmission already carries a heart rate page.
                    fillHRPage(ANTHr.anthrservice.pageHR, ANTHr.anthrservice.pageNumHR, 0xFF, 0xFF, 0xFF);
                    mAntChannel.setBroadcastData(ANTHr.anthrservice.pageHR);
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
     * When the ANT stack answered, the message reads like "Open failed. Command 0x4b failed with
     * code 0x15". Otherwise it uses the attempted message type and the failure reason. The
     * listener gets only the generic text.
     */
    void channelError(String msg, AntCommandFailedException e)
    {
        StringBuilder error = new StringBuilder();
        //This may be a wrapped exception from an ANT Command, so output the underlying error
        if(e.getResponseMessage() != null)
        {
            String initiatingMessageId = "0x"+Integer.toHexString(e.getResponseMessage().getInitiatingMessageId());
            String responseCode = "0x"+Integer.toHexString(e.getResponseMessage().getRawResponseCode());

            error.append(msg).append(". Command ").append(initiatingMessageId).append(" failed with code ").append(responseCode);
        } else {
            String messageCode = "0x"+Integer.toHexString(e.getAttemptedMessageType().getMessageId());
            String failureReason = e.getFailureReason().toString();

            error.append(msg).append(". Command ").append(messageCode).append(" failed with reason ").append(failureReason);
        }
        Log.e(TAG, error.toString());

        mAntChannel.release();

        displayChannelError("ANT Command Failed");
    }

    /** HR page: page number and toggle bit, 3 page-specific bytes, beat event time in 1/1024 s, beat count, heart rate. */
    static void fillHRPage(byte[] page, int pageNumber, int b1, int b2, int b3)
    {
        ANTHr s = ANTHr.anthrservice;
        // The toggle is bit 7 of byte 0, and (cnthr / 4) % 2 is 0 for counts 0 to 3 and 1 for
        // counts 4 to 7. For example, pageNumber 4 gives byte 0 as 0x04 or 0x84.
        page[0] = (byte) (pageNumber | ((s.cnthr / 4) % 2) << 7);
        page[1] = (byte) b1;
        page[2] = (byte) b2;
        page[3] = (byte) b3;
        // The beat time is sent as its low 16 bits and the beat count and heart rate as single
        // bytes, so they roll over at 65536 and 256.
        page[4] = (byte) s.heartBeatEventTime;
        page[5] = (byte) (s.heartBeatEventTime >> 8);
        page[6] = (byte) s.totalHRCount;
        page[7] = (byte) ANTHr.hr;
    }

    public class ChannelEventCallback implements IAntChannelEventHandler
    {
        @Override
        public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel)
        {
            switch(messageType)
            {
                case BROADCAST_DATA:
                    updateData(new BroadcastDataMessage(antParcel).getPayload());
                    break;
                case ACKNOWLEDGED_DATA:
                    updateData(new AcknowledgedDataMessage(antParcel).getPayload());
                    break;
                case CHANNEL_EVENT:
                    switch(new ChannelEventMessage(antParcel).getEventCode())
                    {
                        case TX:
                            // The listener is notified before the next page is loaded, so it still
                            // sees the last page sent or received.
                            mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);
                            sendNextPage();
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
        }

        private void sendNextPage()
        {
            ANTHr s = ANTHr.anthrservice;
            byte[] page = s.pageHR;
            // message counter cycles through 0..127, so the toggle bit flips every 4 messages
            s.cnthr = (s.cnthr + 1) % 128;
            // cnthr runs from 0 to 127. Counts 60 to 63 send page 2 and counts 124 to 127 send
            // page 3, so each background page goes out four times in a row once every 128
            // messages. Because 60 and 124 are multiples of 4, the toggle bit stays the same
            // throughout each run.
            if (s.cnthr >= 60 && s.cnthr < 64) {
                // Page 2: manufacturer 255, upper serial number not set.
                fillHRPage(page, 2, 255, 0xFF, 0xFF);
            } else if (s.cnthr >= 124) {
                // Page 3: hardware version 1, software version 2, model 1.
                fillHRPage(page, 3, 1, 2, 1);
            } else {
                // All the other 120 counts carry the main page.
                fillHRPage(page, s.pageNumHR, 0xFF, 0xFF, 0xFF);
            }
            // The listener's info gets a copy because pageHR is rewritten by the next event.
            mChannelInfo.broadcastData = page.clone();
            try {
                mAntChannel.setBroadcastData(page);
            } catch (Exception ex) {

            }
        }

        @Override
        public void onChannelDeath()
        {
            displayChannelError("Channel Death");
        }

        /**
         * Only stores the payload and reports it; unlike the power channel, no request is looked
         * for.
         */
        private void updateData(byte[] data)
        {
            mChannelInfo.broadcastData = data;

            mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);
        }
    }

    /**
     * The release runs only while a channel is held, but every call reports "HR Channel Closed" to
     * the listener.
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
