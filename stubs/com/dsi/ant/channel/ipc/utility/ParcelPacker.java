// Stand-in for the ANT radio library's ParcelPacker: only what this plugin calls. It opens a block
// with a size field that finish() fills, so a reader can skip what it does not know.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public final class ParcelPacker {
    private final Parcel mParcel;
    private final int mStart;

    public ParcelPacker(Parcel parcel) {
        mParcel = parcel;
        mStart = parcel.dataPosition();
        parcel.writeInt(0);
    }

    public void finish() {
        int end = mParcel.dataPosition();
        mParcel.setDataPosition(mStart);
        mParcel.writeInt(end - mStart - 4);
        mParcel.setDataPosition(end);
    }
}
