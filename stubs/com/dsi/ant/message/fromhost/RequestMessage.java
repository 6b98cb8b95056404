// Stand-in for the ANT radio library's RequestMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class RequestMessage extends RawMessageFromHost {
    RequestMessage(byte[] content) { super(MessageFromHostType.REQUEST, content); }
}
