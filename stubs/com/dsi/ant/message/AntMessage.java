// Stand-in for the ANT radio library's AntMessage: only what this plugin calls.
package com.dsi.ant.message;

public abstract class AntMessage {
    public abstract int getMessageId();

    public abstract byte[] getMessageContent();

    public String getMessageIdString() {
        return MessageUtils.getHexString(getMessageId());
    }

    public String getMessageContentString() {
        return MessageUtils.getHexString(getMessageContent());
    }
}
