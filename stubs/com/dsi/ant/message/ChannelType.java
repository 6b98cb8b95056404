// Stand-in for the ANT radio library's ChannelType: only what this plugin calls. Raw values are the
// channel type byte of the assign message; create() also takes its high nibble, as a channel status carries it.
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_SLAVE(0x00), BIDIRECTIONAL_MASTER(0x10), SLAVE_RECEIVE_ONLY(0x40), UNKNOWN(-1);

    private final int mRaw;

    ChannelType(int raw) { mRaw = raw; }

    public int getRawValue() { return mRaw; }

    public static ChannelType create(int raw) {
        for (ChannelType t : values()) if (t.mRaw == raw || t.mRaw >> 4 == raw) return t;
        return UNKNOWN;
    }
}
