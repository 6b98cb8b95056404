// Stand-in for the ANT radio library's LowPrioritySearchTimeoutMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class LowPrioritySearchTimeoutMessage extends RawMessageFromHost {
    LowPrioritySearchTimeoutMessage(byte[] content) { super(MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT, content); }
}
