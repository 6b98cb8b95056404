// Stand-in for the ANT radio library's CloseChannelMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class CloseChannelMessage extends RawMessageFromHost {
    CloseChannelMessage(byte[] content) { super(MessageFromHostType.CLOSE_CHANNEL, content); }
}
