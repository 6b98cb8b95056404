// Stand-in for the ANT radio library's DataMessageFromHost: only what this plugin calls.
package com.dsi.ant.message.fromhost;

import java.util.Arrays;

public abstract class DataMessageFromHost extends AntMessageFromHost {
    public abstract byte[] getPayload();

    static DataMessageFromHost createDataMessageFromHost(MessageFromHostType type, byte[] content) {
        byte[] payload = Arrays.copyOfRange(content, 1, 9);
        switch (type) {
            case BROADCAST_DATA: return new BroadcastDataMessageFromHost(payload);
            case ACKNOWLEDGED_DATA: return new AcknowledgedDataMessageFromHost(payload);
            case BURST_TRANSFER_DATA: return new BurstTransferDataMessageFromHost(content[0], payload);
            default: return null;
        }
    }
}
