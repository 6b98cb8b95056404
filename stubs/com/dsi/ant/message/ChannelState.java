// Stand-in for the ANT radio library's ChannelState: only what this plugin calls.
package com.dsi.ant.message;

public enum ChannelState {
    UNASSIGNED, ASSIGNED, SEARCHING, TRACKING;

    public int getRawValue() { return ordinal(); }

    public static ChannelState create(int raw) {
        return values()[raw & 0x03];
    }
}
