// Stand-in for the ANT radio library's SearchTimeoutMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class SearchTimeoutMessage extends RawMessageFromHost {
    SearchTimeoutMessage(byte[] content) { super(MessageFromHostType.SEARCH_TIMEOUT, content); }
}
