// Stand-in for the ANT radio library's MessageFromHostType: only what this plugin calls. Ids are the
// ANT message ids; SET_NETWORK_KEY_128 stands at ordinal 23, where AntMessageFromHost expects the second key type.
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public enum MessageFromHostType {
    UNASSIGN_CHANNEL(0x41), ASSIGN_CHANNEL(0x42), CHANNEL_ID(0x51), CHANNEL_PERIOD(0x43), SEARCH_TIMEOUT(0x44),
    CHANNEL_RF_FREQUENCY(0x45), SET_NETWORK_KEY(0x46), TRANSMIT_POWER(0x47), ADD_CHANNEL_ID_TO_LIST(0x59),
    CONFIG_ID_LIST(0x5A), SET_CHANNEL_TRANSMIT_POWER(0x60), LOW_PRIORITY_SEARCH_TIMEOUT(0x63), LIB_CONFIG(0x6E),
    FREQUENCY_AGILITY(0x70), PROXIMITY_SEARCH(0x71), CONFIGURE_EVENT_BUFFER(0x74), CHANNEL_SEARCH_PRIORITY(0x75),
    CRYSTAL_ENABLE(0x6D), RESET_SYSTEM(0x4A), OPEN_CHANNEL(0x4B), CLOSE_CHANNEL(0x4C), REQUEST(0x4D),
    OPEN_RX_SCAN_MODE(0x5B), SET_NETWORK_KEY_128(0x76), SLEEP(0xC5), BROADCAST_DATA(0x4E), ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50), CW_INIT(0x53), REQUEST_MESSAGE(0x4D), UNKNOWN(-1);

    private final int mId;

    MessageFromHostType(int id) { mId = id; }

    public int getMessageId() { return mId; }

    /** The type is found from the message id; the last channel type is not needed for the ids above. */
    public static MessageFromHostType create(AntMessageParcel message, ChannelType lastType) {
        for (MessageFromHostType t : values()) if (t.mId == message.getMessageId()) return t;
        return UNKNOWN;
    }
}
