// Stand-in for the ANT radio library's ChannelNotAvailableReason: only what this plugin calls.
package com.dsi.ant.channel;

public enum ChannelNotAvailableReason {
    UNKNOWN(-1), ALL_CHANNELS_IN_USE(1);

    private final int mRaw;

    ChannelNotAvailableReason(int raw) { mRaw = raw; }

    public int getRawValue() { return mRaw; }

    public static ChannelNotAvailableReason create(int raw) {
        for (ChannelNotAvailableReason r : values()) if (r.mRaw == raw) return r;
        return UNKNOWN;
    }
}
