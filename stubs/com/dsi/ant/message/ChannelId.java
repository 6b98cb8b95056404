// Stand-in for the ANT radio library's ChannelId: only what this plugin calls.
package com.dsi.ant.message;

public final class ChannelId {
    private final int mDeviceNumber, mDeviceType, mTransmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        mDeviceNumber = deviceNumber;
        mDeviceType = deviceType;
        mTransmissionType = transmissionType;
    }

    public int getDeviceNumber() { return mDeviceNumber; }

    public int getDeviceType() { return mDeviceType; }

    public int getTransmissionType() { return mTransmissionType; }
}
