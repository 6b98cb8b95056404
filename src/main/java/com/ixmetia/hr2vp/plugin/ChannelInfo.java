package com.ixmetia.hr2vp.plugin;

/**
 * State of one ANT channel that the plugin broadcasts on: its device number, its role, the last
 * 8-byte payload and, once it failed, the error that ended it.
 */
public class ChannelInfo {
    public final int deviceNumber;
    public final boolean isMaster;
    /**
     * 8 bytes at first; later replaced by whole payload arrays, received ones included.
     */
    public byte[] broadcastData = new byte[8];
    public boolean error;
    private String mErrorMessage;

    public ChannelInfo(int deviceNumber, boolean isMaster, int initialBroadcastValue) {
        this.deviceNumber = deviceNumber;
        this.isMaster = isMaster;
        broadcastData[0] = (byte) initialBroadcastValue;
    }

    /**
     * Nothing clears error once it is set.
     */
    public void die(String errorMessage) {
        error = true;
        mErrorMessage = errorMessage;
    }

    public String getErrorString() {
        return mErrorMessage;
    }
}
