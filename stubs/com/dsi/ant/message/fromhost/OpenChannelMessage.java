// Stand-in for the ANT radio library's OpenChannelMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class OpenChannelMessage extends RawMessageFromHost {
    OpenChannelMessage(byte[] content) { super(MessageFromHostType.OPEN_CHANNEL, content); }
}
