// Stand-in for the ANT+ plugin library's multi-device search result: one found device.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class MultiDeviceSearchResult {
    private final DeviceType type;
    private final int number;
    private final String name;

    MultiDeviceSearchResult(DeviceType type, int number, String name) {
        this.type = type;
        this.number = number;
        this.name = name;
    }

    public DeviceType getAntDeviceType() {
        return type;
    }

    public int getAntDeviceNumber() {
        return number;
    }

    public String getDeviceDisplayName() {
        return name;
    }
}
