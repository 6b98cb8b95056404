// Stand-in for the ANT+ plugin library's multi-device search: reports each present stand-in device
// (AntPlusStandIn) of the asked types to the callbacks on the main looper, until closed.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public class MultiDeviceSearch {
    public interface SearchCallbacks {
        void onDeviceFound(MultiDeviceSearchResult deviceFound);
    }

    private boolean closed;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        // Only devices present now are reported, while the library keeps searching.
        for (AntPlusStandIn.Device d : AntPlusStandIn.devices) {
            if (deviceTypes.contains(d.type)) {
                MultiDeviceSearchResult found = new MultiDeviceSearchResult(d.type, d.number, d.name);
                main.post(() -> {
                    if (!closed) callbacks.onDeviceFound(found);
                });
            }
        }
    }

    public void close() {
        closed = true;
    }
}
