// Stand-in for the ANT radio library's BroadcastDataMessage: only what this plugin calls.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class BroadcastDataMessage extends DataMessage {
    public BroadcastDataMessage(AntMessageParcel message) {
        this(extractCorrectMessageContent(MessageFromAntType.BROADCAST_DATA, message));
    }

    BroadcastDataMessage(byte[] messageContent) { super(messageContent); }

    @Override
    public MessageFromAntType getMessageType() { return MessageFromAntType.BROADCAST_DATA; }
}
