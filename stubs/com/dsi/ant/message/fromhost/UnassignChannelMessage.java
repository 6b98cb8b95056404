// Stand-in for the ANT radio library's UnassignChannelMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class UnassignChannelMessage extends RawMessageFromHost {
    UnassignChannelMessage(byte[] content) { super(MessageFromHostType.UNASSIGN_CHANNEL, content); }
}
