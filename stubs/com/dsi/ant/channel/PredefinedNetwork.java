// Stand-in for the ANT radio library's PredefinedNetwork: only what this plugin calls.
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    INVALID(-1), ANT_PLUS(1);

    private final int mRaw;

    PredefinedNetwork(int raw) { mRaw = raw; }

    public int getRawValue() { return mRaw; }
}
