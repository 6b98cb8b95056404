// Stand-in for the ANT radio library's AntCommandFailureReason: only what this plugin calls.
package com.dsi.ant.channel;

public enum AntCommandFailureReason {
    UNKNOWN, CHANNEL_RESPONSE
}
