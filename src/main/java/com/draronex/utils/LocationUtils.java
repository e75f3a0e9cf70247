/*
 * Keeps one LocationManager for the process and feeds fixes from the GPS and network providers to
 * one LocationHelper. initLocation stores the helper and registers a single shared listener with
 * each provider the device has. removeLocationUpdatesListener unregisters that listener, which
 * ends both subscriptions at once.
 */
package com.draronex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location updates from the GPS and network providers. The location permission must already be
 * granted; without it nothing is delivered.
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";
    /**
     * Each provider request waits at least 2000 ms and 5 m of movement between updates.
     */
    private static final long MIN_TIME = 2000;
    private static final float MIN_DISTANCE = 5;

    private static LocationUtils instance;
    private final LocationManager locationManager;
    private LocationHelper helper;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Reads helper once into a local, so a concurrent initLocation cannot swap it between
            // the null check and the call.
            LocationHelper h = helper;
            if (h != null && location != null) {
                h.UpdateLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationUtils(Context context) {
        // Uses the application context because the singleton outlives any activity whose context
        // is passed in.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * Sends every fix to helper, replacing an earlier helper. Updates run on the main looper, so
     * this may be called from any thread.
     */
    @SuppressLint("MissingPermission")
    public void initLocation(LocationHelper helper) {
        this.helper = helper;
        // getSystemService can return null; the helper is then stored, but no updates are
        // requested.
        if (locationManager == null) {
            return;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                // Skips a provider the device lacks, since requesting updates from an unknown
                // provider throws.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener, Looper.getMainLooper());
                }
            } catch (Exception e) {
                // A SecurityException from missing permission is caught here as well, so a failure
                // on one provider does not stop the request on the other.
                LogUtil.e(TAG, "requestLocationUpdates " + provider + " failed: " + e.getMessage());
            }
        }
    }

    public void removeLocationUpdatesListener() {
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
            LogUtil.e(TAG, "removeUpdates failed: " + e.getMessage());
        }
    }
}
