package com.ixmetia.hr2vp.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows the phone's position through LocationManager and keeps the last fix.
 */
@SuppressLint("MissingPermission")
public class SimpleLocation {
    private final LocationManager mLocationManager;
    private final String mProvider;
    private final long mIntervalMs;
    private Location mPosition;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mPosition = location;
        }
    };

    public SimpleLocation(Context context, boolean requireFine, boolean passive, long intervalMs) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (passive) {
            mProvider = LocationManager.PASSIVE_PROVIDER;
        } else if (requireFine) {
            mProvider = LocationManager.GPS_PROVIDER;
        } else {
            mProvider = LocationManager.NETWORK_PROVIDER;
        }
        mIntervalMs = intervalMs;
    }

    public boolean hasLocationEnabled() {
        return mLocationManager != null && mLocationManager.isProviderEnabled(mProvider);
    }

    public void beginUpdates() {
        if (hasLocationEnabled()) {
            mLocationManager.requestLocationUpdates(mProvider, mIntervalMs, 0, mListener, Looper.getMainLooper());
            mPosition = mLocationManager.getLastKnownLocation(mProvider);
        }
    }

    public float getSpeed() {
        return mPosition == null ? 0 : mPosition.getSpeed();
    }

    public double getLatitude() {
        return mPosition == null ? 0 : mPosition.getLatitude();
    }

    public double getLongitude() {
        return mPosition == null ? 0 : mPosition.getLongitude();
    }

    public double getAltitude() {
        return mPosition == null ? 0 : mPosition.getAltitude();
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
