// Stand-in for the ANT radio library's ChannelSearchPriorityMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ChannelSearchPriorityMessage extends RawMessageFromHost {
    ChannelSearchPriorityMessage(byte[] content) { super(MessageFromHostType.CHANNEL_SEARCH_PRIORITY, content); }
}
