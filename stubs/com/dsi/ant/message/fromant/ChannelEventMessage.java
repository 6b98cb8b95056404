// Stand-in for the ANT radio library's ChannelEventMessage: only what this plugin calls. Content:
// channel number, 1, event code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ChannelEventMessage extends AntMessageFromAnt {
    public static final int OFFSET_EVENT_CODE = 2;

    public ChannelEventMessage(AntMessageParcel message) {
        this(extractCorrectMessageContent(MessageFromAntType.CHANNEL_EVENT, message));
    }

    ChannelEventMessage(byte[] messageContent) { super(messageContent); }

    public EventCode getEventCode() {
        return EventCode.create(MessageUtils.numberFromByte(mMessageContent, OFFSET_EVENT_CODE));
    }

    @Override
    public MessageFromAntType getMessageType() { return MessageFromAntType.CHANNEL_EVENT; }
}
