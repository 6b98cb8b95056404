// Stand-in for the ANT radio library's LibConfig: only what this plugin calls.
package com.dsi.ant.message;

public final class LibConfig {
    private boolean channelIdOutput, rssiOutput, rxTimestampOutput;

    public void setEnableChannelIdOutput(boolean enable) { channelIdOutput = enable; }

    public void setEnableRssiOutput(boolean enable) { rssiOutput = enable; }

    public void setEnableRxTimestampOutput(boolean enable) { rxTimestampOutput = enable; }
}
