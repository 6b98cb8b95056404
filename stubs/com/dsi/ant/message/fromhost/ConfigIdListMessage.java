// Stand-in for the ANT radio library's ConfigIdListMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class ConfigIdListMessage extends RawMessageFromHost {
    ConfigIdListMessage(byte[] content) { super(MessageFromHostType.CONFIG_ID_LIST, content); }
}
