// Stand-in for the ANT radio library's ResetSystemMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ResetSystemMessage extends RawMessageFromHost {
    ResetSystemMessage(byte[] content) { super(MessageFromHostType.RESET_SYSTEM, content); }
}
