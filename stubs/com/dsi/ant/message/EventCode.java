// Stand-in for the ANT radio library's EventCode (channel event codes): only what this plugin calls.
package com.dsi.ant.message;

public enum EventCode {
    /**
     * Other event codes give UNKNOWN here; the library names many more.
     */
    RX_SEARCH_TIMEOUT(0x01), TX(0x03), TRANSFER_TX_COMPLETED(0x05), UNKNOWN(-1);

    private final int mRaw;

    EventCode(int raw) { mRaw = raw; }

    public int getRawValue() { return mRaw; }

    public static EventCode create(int raw) {
        for (EventCode c : values()) if (c.mRaw == raw) return c;
        return UNKNOWN;
    }
}
