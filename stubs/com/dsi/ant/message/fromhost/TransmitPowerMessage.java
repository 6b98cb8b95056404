// Stand-in for the ANT radio library's TransmitPowerMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class TransmitPowerMessage extends RawMessageFromHost {
    TransmitPowerMessage(byte[] content) { super(MessageFromHostType.TRANSMIT_POWER, content); }
}
