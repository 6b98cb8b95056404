// Stand-in for the ANT radio library's ServiceResult: only what this plugin calls. The radio writes
// the outcome of a command into the caller's Bundle; readFrom reads it back (no entry: the channel is gone).
package com.dsi.ant.channel.ipc;

import android.os.Bundle;

import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ServiceResult {
    private static final String EXISTS = "com.dsi.ant.result.exists", REASON = "com.dsi.ant.result.reason",
            DETAIL = "com.dsi.ant.result.detail", ID = "com.dsi.ant.result.id", MSG = "com.dsi.ant.result.message";
    private final boolean mChannelExists;
    private final AntCommandFailureReason mFailureReason;
    private final AntMessageParcel mAntMessage;
    private final String mDetailMessage;

    /** A failure when failureReason is not null; antMessage is the radio's response, if any. */
    public ServiceResult(boolean channelExists, AntCommandFailureReason failureReason, AntMessageParcel antMessage, String detailMessage) {
        mChannelExists = channelExists;
        mFailureReason = failureReason;
        mAntMessage = antMessage;
        mDetailMessage = detailMessage;
    }

    public static ServiceResult readFrom(Bundle b) {
        String reason = b.getString(REASON);
        byte[] msg = b.getByteArray(MSG);
        return new ServiceResult(b.getBoolean(EXISTS), reason == null ? null : AntCommandFailureReason.valueOf(reason),
                msg == null ? null : new AntMessageParcel(b.getInt(ID), msg), b.getString(DETAIL));
    }

    public void writeTo(Bundle b) {
        b.putBoolean(EXISTS, mChannelExists);
        if (mFailureReason != null) b.putString(REASON, mFailureReason.name());
        if (mAntMessage != null) {
            b.putInt(ID, mAntMessage.getMessageId());
            b.putByteArray(MSG, mAntMessage.getMessageContent());
        }
        b.putString(DETAIL, mDetailMessage);
    }

    public boolean isSuccess() { return mChannelExists && mFailureReason == null; }

    public boolean channelExists() { return mChannelExists; }

    public AntCommandFailureReason getFailureReason() { return mFailureReason; }

    public AntMessageParcel getAntMessage() { return mAntMessage; }

    public String getDetailMessage() { return mDetailMessage; }
}
