// Stand-in for the ANT+ plugin library's base of a sensor connection (pcc): access request, state
// changes, subscriptions and release, answered by the stand-in devices of AntPlusStandIn.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class AntPluginPcc {
    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    /** The device this connection tracks. */
    protected AntPlusStandIn.Device device;
    IDeviceStateChangeReceiver stateReceiver;
    final List<Object> receivers = new ArrayList<>();
    boolean released;

    protected void subscribe(Object receiver) {
        receivers.add(receiver);
    }

    /** Calls, on the main looper, each receiver of the kind this connection has subscribed, unless released. */
    protected <R> void deliver(Class<R> kind, Consumer<R> call) {
        post(() -> {
            for (Object r : new ArrayList<>(receivers)) {
                if (kind.isInstance(r)) call.accept(kind.cast(r));
            }
        });
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!released) r.run();
        });
    }

    public void releaseAccess() {
        released = true;
        if (device != null) device.pccs.remove(this);
    }

    /**
     * Connects pcc to the first present device of the type with that number (0: any of the type) and
     * answers on the main looper: SUCCESS and TRACKING, or SEARCH_TIMEOUT when none matches.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> request(T pcc, DeviceType type, int deviceNumber,
            IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        PccReleaseHandle<T> handle = new PccReleaseHandle<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handle.closed) return;
            AntPlusStandIn.Device d = AntPlusStandIn.find(type, deviceNumber);
            // No match answers SEARCH_TIMEOUT at once, while the ANT+ library first searches the
            // radio for a while.
            if (d == null) {
                resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
                return;
            }
            pcc.device = d;
            pcc.stateReceiver = stateReceiver;
            d.pccs.add(pcc);
            handle.pcc = pcc;
            resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        });
        return handle;
    }
}
