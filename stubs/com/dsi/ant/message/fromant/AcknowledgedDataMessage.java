// Stand-in for the ANT radio library's AcknowledgedDataMessage: only what this plugin calls.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class AcknowledgedDataMessage extends DataMessage {
    public AcknowledgedDataMessage(AntMessageParcel message) {
        this(extractCorrectMessageContent(MessageFromAntType.ACKNOWLEDGED_DATA, message));
    }

    AcknowledgedDataMessage(byte[] messageContent) { super(messageContent); }

    @Override
    public MessageFromAntType getMessageType() { return MessageFromAntType.ACKNOWLEDGED_DATA; }
}
