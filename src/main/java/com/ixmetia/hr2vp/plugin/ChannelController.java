/*
 * Opens an ANT channel as a bike power sensor and keeps loading it with pages built from shared
 * state: cnt, acc_power, page10 and the request flags live on ANTHr.anthrservice, and power and
 * cadence come from ANTHr.powerSim. The constructor opens the channel at once, and loads page10
 * before open so that the first broadcast already has data. From then on ChannelEventCallback
 * drives everything. Each TX event notifies the listener and loads the next page. Each received
 * data message is checked for a calibration or manufacturer page request, which sets a flag that a
 * later TX event serves. Failures, channel death and close all mark the shared ChannelInfo dead
 * and notify the listener.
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
 * ANT+ bike power sensor (power-only page 0x10) carrying the session's power and cadence. Each TX
 * event counts one power event (cnt, acc_power) and loads the next page: a display's pending
 * request first, then common pages 80 and 81 twice each every 64 events, else page 0x10.
 */
public class ChannelController {
    private static final String TAG = "HR2VP" + ChannelController.class.getSimpleName();

    /**
     * Device type 0x0B is ANT+ bike power. A period of 8182 in 1/32768 s units sends about 4.005
     * pages a second, and RF channel 57 is 2457 MHz.
     */
    private static final int CHANNEL_POWER_DEVICE_TYPE = 0x0B;
    //Channel period
    private static final int CHANNEL_POWER_PERIOD = 8182;
    /**
     * Together with the device number and the device type, this value forms the ChannelId set in
     * openChannel.
     */
    private static final int CHANNEL_POWER_TRANSMISSION_TYPE = 5;
    //RF frequency
    private static final int CHANNEL_POWER_FREQUENCY = 57;

    /**
     * This single handler is installed on the channel in openChannel, before the channel is
     * opened.
     */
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
     * on each update rather than copied into.
     */
    private ChannelInfo mChannelInfo;
    private ChannelBroadcastListener mChannelBroadcastListener;
    private AntChannel mAntChannel;

    /**
     * The listener is stored before openChannel because a failed open reports through it.
     * ANTHr.anthrservice and its page10 array must already exist when this constructor runs.
     */
    public ChannelController(AntChannel antChannel, boolean isMaster, int deviceNumber, ChannelBroadcastListener mChannelBroadcastListener)
    {
        mAntChannel = antChannel;
        mChannelInfo = new ChannelInfo(deviceNumber, isMaster, 0);
        this.mChannelBroadcastListener = mChannelBroadcastListener;
        openChannel();
    }

    /**
     * Returns whether the channel is open after the call. A second call while open only logs a
     * warning, and with no AntChannel the method only logs and returns false.
     */
    boolean openChannel()
    {
        if (mAntChannel != null)
        {
            if(mIsOpen) {
                Log.w(TAG, "Channel was already open");
            } else {
                // A master channel sends a page on every period, and each send raises a TX event
                // that triggers sendNextPage.
                ChannelType type = mChannelInfo.isMaster? ChannelType.BIDIRECTIONAL_MASTER : ChannelType.BIDIRECTIONAL_SLAVE;
                ChannelId id = new ChannelId(mChannelInfo.deviceNumber, CHANNEL_POWER_DEVICE_TYPE, CHANNEL_POWER_TRANSMISSION_TYPE);

                try {
                    // The handler is set before open() so that the events following open() reach
                    // it.
                    mAntChannel.setChannelEventHandler(mChannelEventCallback);
                    mAntChannel.assign(type);
                    mAntChannel.setChannelId(id);
                    mAntChannel.setPeriod(CHANNEL_POWER_PERIOD);
                    mAntChannel.setRfFrequency(CHANNEL_POWER_FREQUENCY);

                    // The first transmission already carries a power page.
                    fillPowerPage(ANTHr.anthrservice.page10);
                    mAntChannel.setBroadcastData(ANTHr.anthrservice.page10);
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
     * Marks the shared info dead with the given message and then notifies the listener; errors,
     * channel death and close all end here.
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
     * When the ANT stack answered, the message uses the response, for example "Open failed.
     * Command 0x4b failed with code 0x15". Otherwise it uses the attempted message type and the
     * failure reason.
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

        // The listener gets only the generic text; the detailed message goes only to the log.
        displayChannelError("ANT Command Failed");
    }

    /** Page 0x10: event count, pedal power unused, cadence, accumulated and instantaneous power, low byte first. */
    static void fillPowerPage(byte[] page)
    {
        // Power is truncated to whole watts and sent as 16 bits, low byte first, so 250.7 W gives
        // bytes 6 and 7 as 0xFA and 0x00.
        int power = (int) ANTHr.powerSim.power;
        page[0] = 0x10;
        // Only the low bits of each counter are sent. cnt already wraps at 256, and acc_power is
        // sent modulo 65536.
        page[1] = (byte) ANTHr.anthrservice.cnt;
        page[2] = (byte) 0xFF;
        // Cadence is cut to a single byte.
        page[3] = (byte) ANTHr.powerSim.cadence;
        page[4] = (byte) ANTHr.anthrservice.acc_power;
        page[5] = (byte) (ANTHr.anthrservice.acc_power >> 8);
        page[6] = (byte) power;
        page[7] = (byte) (power >> 8);
    }

    /**
     * Every branch works on the shared ANTHr.anthrservice state and on this controller's single
     * ChannelInfo.
     */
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
                        // A search timeout is treated like any other failure: the info is marked
                        // dead with "No Device Found".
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
            // The page is built in place in the shared page10 buffer.
            ANTHr s = ANTHr.anthrservice;
            byte[] page = s.page10;
            // One power event per message: the event count and the accumulated power move on
            // whichever page is sent, so a display's averages stay right across common pages.
            s.cnt = (s.cnt + 1) & 0xFF;
            // acc_power keeps growing as an int; at 200 W, four events add 800.
            s.acc_power += (int) ANTHr.powerSim.power;
            try {
                // Pages are chosen in priority order: calibration response, acknowledged page 80,
                // requested or scheduled page 80, scheduled page 81, and finally the power page.
                // Each request flag is cleared before its page is built.
                if (s.pendingCalibrationRequest) {
                    s.pendingCalibrationRequest = false;
                    // Calibration response (0xAC): auto zero not supported, calibration data 0.
                    setPage(page, 0x01, 0xAC, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0);
                } else if (s.pendingManufacturerPowerPageAcknowledged) {
                    s.pendingManufacturerPowerPageAcknowledged = false;
                    setPage(page, 80, 0xFF, 0xFF, 1, 0xFF, 0, 1, 0);
                    try {
                        // This page goes out as acknowledged data and the method returns, so
                        // broadcastData and the broadcast buffer keep the previous page. If the
                        // send throws, the flag is set again and the next TX event retries.
                        mAntChannel.startSendAcknowledgedData(page);
                    } catch (Exception ex) {
                        s.pendingManufacturerPowerPageAcknowledged = true;
                    }
                    return;
                } else if (s.pendingPowerManufacturerRequest > 0 || s.cnt % 64 == 30 || s.cnt % 64 == 31) {
                    if (s.pendingPowerManufacturerRequest > 0) s.pendingPowerManufacturerRequest--;
                    // Page 80: hardware revision 1, manufacturer 255, model 1.
                    setPage(page, 80, 0xFF, 0xFF, 1, 0xFF, 0, 1, 0);
                } else if (s.cnt % 64 == 62 || s.cnt % 64 == 63) {
                    // Page 81: software revision 2, serial number not set.
                    setPage(page, 81, 0xFF, 0xFF, 2, 0xFF, 0xFF, 0xFF, 0xFF);
                } else {
                    // Every event not taken by a request or a scheduled slot carries the power
                    // page; without requests that is 60 of every 64 events.
                    fillPowerPage(page);
                }
                // The listener's info gets a copy because page is the shared buffer that the next
                // event rewrites.
                mChannelInfo.broadcastData = page.clone();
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
         * Stores the received payload array itself, notifies the listener, and then checks for
         * requests, which are answered on later TX events rather than here.
         */
        private void updateData(byte[] data)
        {
            mChannelInfo.broadcastData = data;

            mChannelBroadcastListener.onBroadcastChanged(mChannelInfo);

            // A page 0x01 message whose byte 1 equals calibrationId is a calibration request.
            if (data[0] == 0x01 && data[1] == ANTHr.anthrservice.calibrationId) {
                Log.d(TAG, "Calibration request");
                ANTHr.anthrservice.pendingCalibrationRequest = true;
            } else if (data[0] == (byte) 0x46 && data[6] == (byte) 0x50) {
                Log.d(TAG, "Request manufacturer data page " + data[5]);
                // Byte 5: low 7 bits, how many times to send; top bit, send it acknowledged.
                if ((data[5] & 0x80) != 0) {
                    ANTHr.anthrservice.pendingManufacturerPowerPageAcknowledged = true;
                } else {
                    ANTHr.anthrservice.pendingPowerManufacturerRequest = data[5] & 0x7F;
                }
            }
        }
    }

    /**
     * Copies exactly eight values, each cut to a byte, so callers must pass at least eight values.
     */
    static void setPage(byte[] page, int... values)
    {
        for (int i = 0; i < 8; i++) page[i] = (byte) values[i];
    }

    /**
     * The release runs only while a channel is held, but every call reports "Power Channel Closed"
     * to the listener.
     */
    public void close()
    {
        if (mAntChannel != null)
        {
            mIsOpen = false;
            mAntChannel.release();
            mAntChannel = null;
        }

        String error = "Power Channel Closed";
        displayChannelError(error);
    }
}
