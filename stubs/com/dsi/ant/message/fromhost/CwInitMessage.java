// Stand-in for the ANT radio library's CwInitMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class CwInitMessage extends RawMessageFromHost {
    CwInitMessage(byte[] content) { super(MessageFromHostType.CW_INIT, content); }
}
