// Stand-in for the ANT radio library's AntMessageFromAnt: only what this plugin calls.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.AntMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;

public abstract class AntMessageFromAnt extends AntMessage {
    protected byte[] mMessageContent;

    protected AntMessageFromAnt(byte[] messageContent) {
        mMessageContent = messageContent;
    }

    public abstract MessageFromAntType getMessageType();

    @Override
    public int getMessageId() { return getMessageType().getMessageId(); }

    @Override
    public byte[] getMessageContent() { return mMessageContent; }

    protected static byte[] extractCorrectMessageContent(MessageFromAntType type, AntMessageParcel message) {
        if (MessageFromAntType.create(message) != type)
            throw new IllegalArgumentException("Message is not a " + type);
        return message.getMessageContent();
    }

    public static AntMessageFromAnt createAntMessage(AntMessageParcel message) {
        byte[] c = message.getMessageContent();
        switch (MessageFromAntType.create(message)) {
            case CHANNEL_EVENT: return new ChannelEventMessage(c);
            case CHANNEL_RESPONSE: return new ChannelResponseMessage(c);
            case BROADCAST_DATA: return new BroadcastDataMessage(c);
            case ACKNOWLEDGED_DATA: return new AcknowledgedDataMessage(c);
            case CHANNEL_STATUS: return new ChannelStatusMessage(c);
            case SERIAL_NUMBER: return new SerialNumberMessage(c);
            // Only six message types are built here, and any other gives null, whereas the library
            // also builds further types, such as burst transfer data.
            default: return null;
        }
    }

    protected String toStringHeader() {
        return getMessageType() + "(" + getMessageIdString() + ") ";
    }

    @Override
    public String toString() { return toStringHeader() + getMessageContentString(); }
}
