// Stand-in for the ANT radio library's AntMessageParcel: only what this plugin calls. A message
// as it crosses to or from the radio: its message id and its content (channel number first).
package com.dsi.ant.message.ipc;

public final class AntMessageParcel {
    private final int mMessageId;
    private final byte[] mMessageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        mMessageId = messageId;
        mMessageContent = messageContent;
    }

    public int getMessageId() { return mMessageId; }

    public byte[] getMessageContent() { return mMessageContent; }
}
