// Stand-in for the ANT radio library's Capabilities: only what this plugin calls. The stand-in radio
// has no event buffering, RSSI or receive timestamps.
package com.dsi.ant.channel;

public final class Capabilities {
    private final boolean mEventBuffering, mRssi, mRxMessageTimestamp;

    public Capabilities(boolean eventBuffering, boolean rssi, boolean rxMessageTimestamp) {
        mEventBuffering = eventBuffering;
        mRssi = rssi;
        mRxMessageTimestamp = rxMessageTimestamp;
    }

    public boolean hasEventBuffering() { return mEventBuffering; }

    public boolean hasRssi() { return mRssi; }

    public boolean hasRxMessageTimestamp() { return mRxMessageTimestamp; }
}
