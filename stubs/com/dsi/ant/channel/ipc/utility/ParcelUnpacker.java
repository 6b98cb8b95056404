// Stand-in for the ANT radio library's ParcelUnpacker: only what this plugin calls. It reads the size
// of a block written by ParcelPacker; finish() moves to the block's end.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public final class ParcelUnpacker {
    private final Parcel mParcel;
    private final int mEnd;

    public ParcelUnpacker(Parcel parcel) {
        mParcel = parcel;
        int size = parcel.readInt();
        mEnd = parcel.dataPosition() + size;
    }

    public void finish() {
        mParcel.setDataPosition(mEnd);
    }
}
