// Stand-in for the ANT radio library's SetChannelTransmitPowerMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class SetChannelTransmitPowerMessage extends RawMessageFromHost {
    SetChannelTransmitPowerMessage(byte[] content) { super(MessageFromHostType.SET_CHANNEL_TRANSMIT_POWER, content); }
}
