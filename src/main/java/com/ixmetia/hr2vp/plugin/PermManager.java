package com.ixmetia.hr2vp.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the permissions that a Bluetooth LE scan needs are granted.
 */
public class PermManager {

    public static int getAPI() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Above API 30 the nearby-devices permissions are needed; below, fine location.
     */
    public static int isBluetoothPermGranted(Context context) {
        boolean granted;
        if (getAPI() > Build.VERSION_CODES.R) {
            granted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return granted ? 1 : 0;
    }
}
