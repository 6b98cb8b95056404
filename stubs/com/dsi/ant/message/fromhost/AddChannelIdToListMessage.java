// Stand-in for the ANT radio library's AddChannelIdToListMessage: only what this plugin calls.
package com.dsi.ant.message.fromhost;

public final class AddChannelIdToListMessage extends RawMessageFromHost {
    AddChannelIdToListMessage(byte[] content) { super(MessageFromHostType.ADD_CHANNEL_ID_TO_LIST, content); }
}
