// Stand-in for the ANT radio library's host messages that this plugin only builds from their content
// (through AntMessageFromHost's factory): the type and the content, channel number first.
package com.dsi.ant.message.fromhost;

abstract class RawMessageFromHost extends AntMessageFromHost {
    private final MessageFromHostType mType;
    private final byte[] mContent;

    RawMessageFromHost(MessageFromHostType type, byte[] content) {
        mType = type;
        mContent = content;
    }

    @Override
    public MessageFromHostType getMessageType() { return mType; }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] c = mContent.clone();
        if (c.length > 0) c[0] = (byte) channelNumber;
        return c;
    }
}
