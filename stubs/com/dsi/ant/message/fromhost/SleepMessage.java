// Stand-in for the ANT radio library's SleepMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class SleepMessage extends RawMessageFromHost {
    SleepMessage(byte[] content) { super(MessageFromHostType.SLEEP, content); }
}
