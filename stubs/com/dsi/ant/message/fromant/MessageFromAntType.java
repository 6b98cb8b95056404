// Stand-in for the ANT radio library's MessageFromAntType: only what this plugin calls. Channel
// events and channel responses share message id 0x40; a channel event has 1 in its second byte.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public enum MessageFromAntType {
    CHANNEL_EVENT(0x40), CHANNEL_RESPONSE(0x40), BROADCAST_DATA(0x4E), ACKNOWLEDGED_DATA(0x4F),
    CHANNEL_STATUS(0x52), SERIAL_NUMBER(0x61), UNKNOWN(-1);

    private final int mId;

    MessageFromAntType(int id) { mId = id; }

    public int getMessageId() { return mId; }

    public static MessageFromAntType create(AntMessageParcel message) {
        int id = message.getMessageId();
        if (id == 0x40) {
            byte[] c = message.getMessageContent();
            return c.length > 1 && c[1] == 1 ? CHANNEL_EVENT : CHANNEL_RESPONSE;
        }
        for (MessageFromAntType t : values()) if (t.mId == id) return t;
        return UNKNOWN;
    }
}
