// Stand-in for the ANT radio library's AntChannelCommunicatorAidl: only what this plugin calls. Here it
// is one channel of the stand-in radio (AntRadio). An opened master channel sends its payload once per
// channel period (1/32768 s units) on the main looper, keeps each page it sent in `sent` (acknowledged
// ones also in `acked`) and reports each send to the event handler: TX, or TRANSFER_TX_COMPLETED for an
// acknowledged one. receive() delivers a display's data message; kill() ends the channel.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter events are dropped here: the handler is neither stored nor called, whereas the library
 * passes the adapter's events to it.
 */
public final class AntChannelCommunicatorAidl implements IAntChannelCommunicator, Parcelable {
    private final AntRadio mRadio;
    private final int mNumber;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSend = this::send;
    private boolean mInUse;
    private IAntChannelEventHandler mEventHandler;
    private ChannelType mType;
    private ChannelState mState = ChannelState.UNASSIGNED;
    private ChannelId mId;
    private int mPeriod = 8192, mRfFrequency = 66, mSends;
    private long mOpenedAt;
    private byte[] mPayload = new byte[8], mAck;
    public final List<byte[]> sent = new ArrayList<>(), acked = new ArrayList<>();

    public AntChannelCommunicatorAidl(AntRadio radio, int number) {
        mRadio = radio;
        mNumber = number;
    }

    /** Takes the channel for a client when it is free. */
    public synchronized boolean acquire(int network) {
        if (mInUse) return false;
        mInUse = true;
        sent.clear();
        acked.clear();
        return true;
    }

    public synchronized boolean isInUse() { return mInUse; }

    public ChannelId getChannelId() { return mId; }

    public int getPeriod() { return mPeriod; }

    public int getRfFrequency() { return mRfFrequency; }

    /** A display's broadcast or acknowledged data message reaching this channel. */
    public void receive(boolean acknowledged, byte[] payload) {
        byte[] c = new byte[9];
        c[0] = (byte) mNumber;
        System.arraycopy(payload, 0, c, 1, 8);
        MessageFromAntType t = acknowledged ? MessageFromAntType.ACKNOWLEDGED_DATA : MessageFromAntType.BROADCAST_DATA;
        IAntChannelEventHandler h = mEventHandler;
        if (h != null) h.onReceiveMessage(t, new AntMessageParcel(t.getMessageId(), c));
    }

    /** The radio service loses the channel: it stops, is freed, and its client hears of it. */
    public void kill() {
        IAntChannelEventHandler h = mEventHandler;
        releaseChannel();
        if (h != null) h.onChannelDeath();
    }

    private void send() {
        byte[] page;
        EventCode event;
        synchronized (this) {
            if (mState != ChannelState.TRACKING) return;
            if (mAck != null) {
                page = mAck;
                mAck = null;
                acked.add(page);
                event = EventCode.TRANSFER_TX_COMPLETED;
            } else {
                page = mPayload.clone();
                event = EventCode.TX;
            }
            sent.add(page);
            mHandler.postAtTime(mSend, mOpenedAt + ++mSends * mPeriod * 1000L / 32768);
        }
        IAntChannelEventHandler h = mEventHandler;
        if (h != null)
            h.onReceiveMessage(MessageFromAntType.CHANNEL_EVENT, new AntMessageParcel(MessageFromAntType.CHANNEL_EVENT.getMessageId(),
                    new byte[] {(byte) mNumber, 1, (byte) event.getRawValue()}));
    }

    /** Writes the outcome of a command: a channel response failure when ok is false or the radio was told to fail it. */
    private synchronized boolean done(Bundle result, MessageFromHostType type, boolean ok) {
        if (!mInUse) {
            new ServiceResult(false, AntCommandFailureReason.UNKNOWN, null, "Channel released").writeTo(result);
            return false;
        }
        if (type == mRadio.failNext) {
            mRadio.failNext = null;
            ok = false;
        }
        if (ok) {
            new ServiceResult(true, null, null, null).writeTo(result);
        } else {
            byte[] response = {(byte) mNumber, (byte) type.getMessageId(), (byte) ResponseCode.CHANNEL_IN_WRONG_STATE.getRawValue()};
            new ServiceResult(true, AntCommandFailureReason.CHANNEL_RESPONSE,
                    new AntMessageParcel(MessageFromAntType.CHANNEL_RESPONSE.getMessageId(), response), type + " failed").writeTo(result);
        }
        return ok;
    }

    @Override
    public synchronized void setChannelEventHandler(IAntChannelEventHandler handler) { mEventHandler = handler; }

    @Override
    public synchronized void clearChannelEventHandler() { mEventHandler = null; }

    /**
     * Adapter events are dropped here: the handler is neither stored nor called, whereas the
     * library passes the adapter's events to it.
     */
    @Override
    public void setAdapterEventHandler(IAntAdapterEventHandler handler) {}

    @Override
    public void clearAdapterEventHandler() {}

    /**
     * Returns a fixed set with every feature off, whatever the radio, whereas the library reports
     * the capabilities of the channel's adapter.
     */
    @Override
    public Capabilities getCapabilities() { return new Capabilities(false, false, false); }

    @Override
    public synchronized void assign(ChannelType type, ExtendedAssignment extendedAssignment, Bundle result) {
        if (done(result, MessageFromHostType.ASSIGN_CHANNEL, mState == ChannelState.UNASSIGNED)) {
            mType = type;
            mState = ChannelState.ASSIGNED;
        }
    }

    @Override
    public synchronized void setId(ChannelId id, Bundle result) {
        if (done(result, MessageFromHostType.CHANNEL_ID, mState != ChannelState.UNASSIGNED)) mId = id;
    }

    @Override
    public synchronized void setPeriod(int period, Bundle result) {
        if (done(result, MessageFromHostType.CHANNEL_PERIOD, mState != ChannelState.UNASSIGNED && period > 0)) mPeriod = period;
    }

    @Override
    public synchronized void setRfFrequency(int frequency, Bundle result) {
        if (done(result, MessageFromHostType.CHANNEL_RF_FREQUENCY, mState != ChannelState.UNASSIGNED)) mRfFrequency = frequency;
    }

    /**
     * The settings are neither kept nor applied, and only success or a forced failure is written;
     * the library sends them to the radio, which then changes the extended data it adds to
     * received messages.
     */
    @Override
    public synchronized void setLibConfig(LibConfig libConfig, Bundle result) {
        done(result, MessageFromHostType.LIB_CONFIG, true);
    }

    /**
     * The event buffer settings are likewise dropped, whereas the library configures the radio's
     * event buffering with them.
     */
    @Override
    public synchronized void setEventBuffer(EventBufferSettings settings, Bundle result) {
        done(result, MessageFromHostType.CONFIGURE_EVENT_BUFFER, true);
    }

    @Override
    public synchronized void setBroadcastData(byte[] payload, Bundle result) {
        if (done(result, MessageFromHostType.BROADCAST_DATA, mState != ChannelState.UNASSIGNED && payload.length == 8)) mPayload = payload.clone();
    }

    @Override
    public synchronized void startSendAcknowledgedData(byte[] payload, Bundle result) {
        if (done(result, MessageFromHostType.ACKNOWLEDGED_DATA, mState == ChannelState.TRACKING && mAck == null && payload.length == 8))
            mAck = payload.clone();
    }

    @Override
    public synchronized void open(Bundle result) {
        if (!done(result, MessageFromHostType.OPEN_CHANNEL, mState == ChannelState.ASSIGNED)) return;
        if (mType == ChannelType.BIDIRECTIONAL_MASTER) {
            mState = ChannelState.TRACKING;
            mOpenedAt = SystemClock.uptimeMillis();
            mSends = 0;
            mHandler.postAtTime(mSend, mOpenedAt + mPeriod * 1000L / 32768);
        } else {
            mState = ChannelState.SEARCHING;
        }
    }

    @Override
    public synchronized void openRxScanMode(Bundle result) {
        if (done(result, MessageFromHostType.OPEN_RX_SCAN_MODE, mState == ChannelState.ASSIGNED)) mState = ChannelState.SEARCHING;
    }

    @Override
    public synchronized void close(Bundle result) {
        if (done(result, MessageFromHostType.CLOSE_CHANNEL, mState.ordinal() > ChannelState.ASSIGNED.ordinal())) {
            mHandler.removeCallbacks(mSend);
            mState = ChannelState.ASSIGNED;
        }
    }

    /**
     * Only a channel status request succeeds here, and any other type fails with a wrong-state
     * response, whereas the library can also request other messages, such as the channel ID.
     */
    @Override
    public synchronized AntMessageParcel requestMessage(MessageFromAntType type, Bundle result) {
        if (!done(result, MessageFromHostType.REQUEST_MESSAGE, type == MessageFromAntType.CHANNEL_STATUS)) return null;
        int channelType = mType == null ? 0 : mType.getRawValue();
        return new AntMessageParcel(type.getMessageId(), new byte[] {(byte) mNumber, (byte) (channelType | mState.getRawValue())});
    }

    @Override
    public synchronized void releaseChannel() {
        mHandler.removeCallbacks(mSend);
        mInUse = false;
        mEventHandler = null;
        mType = null;
        mState = ChannelState.UNASSIGNED;
        mId = null;
        mPayload = new byte[8];
        mAck = null;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeInt(mNumber); }
}
