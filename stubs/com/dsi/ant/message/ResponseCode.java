// Stand-in for the ANT radio library's ResponseCode (channel response codes): only what this plugin calls.
package com.dsi.ant.message;

public enum ResponseCode {
    /**
     * Other codes give UNKNOWN here; the library names many more.
     */
    CHANNEL_IN_WRONG_STATE(0x15), UNKNOWN(-1);

    private final int mRaw;

    ResponseCode(int raw) { mRaw = raw; }

    public int getRawValue() { return mRaw; }

    public static ResponseCode create(int raw) {
        for (ResponseCode c : values()) if (c.mRaw == raw) return c;
        return UNKNOWN;
    }
}
