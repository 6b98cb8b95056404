// Stand-in for the ANT radio library's ConfigureEventBufferMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ConfigureEventBufferMessage extends RawMessageFromHost {
    ConfigureEventBufferMessage(byte[] content) { super(MessageFromHostType.CONFIGURE_EVENT_BUFFER, content); }
}
