// Stand-in for the ANT radio library's FrequencyAgilityMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class FrequencyAgilityMessage extends RawMessageFromHost {
    FrequencyAgilityMessage(byte[] content) { super(MessageFromHostType.FREQUENCY_AGILITY, content); }
}
