// Stand-in for the ANT radio library's ProximitySearchMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ProximitySearchMessage extends RawMessageFromHost {
    ProximitySearchMessage(byte[] content) { super(MessageFromHostType.PROXIMITY_SEARCH, content); }
}
