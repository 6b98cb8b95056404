// Stand-in for the ANT radio library's LibConfigMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class LibConfigMessage extends RawMessageFromHost {
    LibConfigMessage(byte[] content) { super(MessageFromHostType.LIB_CONFIG, content); }
}
