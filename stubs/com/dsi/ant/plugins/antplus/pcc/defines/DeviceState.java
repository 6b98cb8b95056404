// Stand-in for the ANT+ plugin library's device states: only the ones this plugin names.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING
}
