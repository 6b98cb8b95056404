// Stand-in for the ANT radio library's ChannelIdMessageFromHost: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ChannelIdMessageFromHost extends RawMessageFromHost {
    ChannelIdMessageFromHost(byte[] content) { super(MessageFromHostType.CHANNEL_ID, content); }
}
