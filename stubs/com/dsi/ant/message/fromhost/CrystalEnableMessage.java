// Stand-in for the ANT radio library's CrystalEnableMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class CrystalEnableMessage extends RawMessageFromHost {
    CrystalEnableMessage(byte[] content) { super(MessageFromHostType.CRYSTAL_ENABLE, content); }
}
