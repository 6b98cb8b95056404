// Stand-in for the ANT radio library's ExtendedData: only what this plugin calls. Extended data is what
// follows the channel byte and the 8-byte payload: a flag byte, then the fields.
package com.dsi.ant.message;

import com.dsi.ant.message.fromant.DataMessage;

import java.util.Arrays;

public final class ExtendedData {
    private static final int OFFSET_FLAGS = 1 + DataMessage.LENGTH_STANDARD_PAYLOAD;
    private final byte[] mData;

    public ExtendedData(DataMessage message) {
        byte[] c = message.getMessageContent();
        mData = Arrays.copyOfRange(c, Math.min(OFFSET_FLAGS, c.length), c.length);
    }

    public static boolean hasExtendedData(DataMessage message) {
        return message.getMessageContent().length > OFFSET_FLAGS + 1;
    }

    @Override
    public String toString() { return "Extended data=" + MessageUtils.getHexString(mData); }
}
