// Stand-in for the ANT radio library's AntService: only what this plugin calls. bindService connects
// to the stand-in radio (AntRadio): onServiceConnected arrives on the main looper, as a real bind does.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public final class AntService {
    private final IBinder mBinder;

    public AntService(IBinder binder) {
        mBinder = binder;
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return new AntChannelProvider(mBinder);
    }

    /**
     * Always true; the library returns false when its bind fails.
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        final AntRadio radio = AntRadio.get();
        final ComponentName name = new ComponentName(context, AntRadio.class);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, radio));
        return true;
    }
}
