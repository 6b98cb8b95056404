// Stand-in for the ANT radio library's OpenRxScanModeMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class OpenRxScanModeMessage extends RawMessageFromHost {
    OpenRxScanModeMessage(byte[] content) { super(MessageFromHostType.OPEN_RX_SCAN_MODE, content); }
}
