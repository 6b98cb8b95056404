// Stand-in for the ANT radio library's SetNetworkKeyMessage: only what this plugin calls. Its first
// byte is the network number.
package com.dsi.ant.message.fromhost;

public final class SetNetworkKeyMessage extends RawMessageFromHost {
    private SetNetworkKeyMessage(MessageFromHostType type, byte[] content) { super(type, content); }

    static SetNetworkKeyMessage createSetNetworkKeyMessage(MessageFromHostType type, byte[] content) {
        return new SetNetworkKeyMessage(type, content);
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        return super.getMessageContent(networkNumber, 0);
    }
}
