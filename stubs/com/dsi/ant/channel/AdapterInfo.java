// Stand-in for the ANT radio library's AdapterInfo: only what this plugin calls (a Parcelable; the
// stand-in radio is one adapter with nothing to describe).
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public final class AdapterInfo implements Parcelable {
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
