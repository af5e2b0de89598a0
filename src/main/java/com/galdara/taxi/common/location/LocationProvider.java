/*
 * Keeps one shared device position. start seeds it with the last known fix, taking GPS before
 * network, then registers this object for updates from whichever of the two providers the
 * LocationManager offers. Each update replaces the stored position and is passed to the single
 * registered listener. getCurrentLocation reads the stored value statically and returns null until
 * some fix has been taken.
 */
package com.galdara.taxi.common.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's position, fed by the LocationManager's GPS and network providers.
 */
public class LocationProvider implements LocationListener {
    public interface OnLocationObtainedListener {
        void onLocationObtained(Location location);
    }

    /**
     * Created eagerly at class load; the static getCurrentLocation reads this instance's field.
     */
    private static final LocationProvider instance = new LocationProvider();
    private Location mCurrentLocation;
    private OnLocationObtainedListener mListener;

    public static LocationProvider getInstance() {
        return instance;
    }

    public static Location getCurrentLocation() {
        return instance.mCurrentLocation;
    }

    /**
     * Takes the last known position and asks for updates, where the location permission is
     * granted.
     */
    public void start(Context context) {
        // Without fine location permission, start returns at once and leaves the stored position
        // as it was.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device does not have is skipped.
            if (manager.getAllProviders().contains(provider)) {
                // Only the first last-known fix found is kept, GPS before network; a later call to
                // start leaves an existing position alone.
                if (mCurrentLocation == null) {
                    mCurrentLocation = manager.getLastKnownLocation(provider);
                }
                // Asks for an update about every 10000 ms and 10 m of movement, delivered on the
                // main looper, so onLocationChanged runs on the main thread.
                manager.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
            }
        }
    }

    /**
     * Only one listener is held: a new one replaces the old, and null stops the callbacks.
     */
    public void setonLocationObtainedListener(OnLocationObtainedListener listener) {
        mListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before notifying, so a listener that calls getCurrentLocation sees the new fix.
        mCurrentLocation = location;
        if (mListener != null) {
            mListener.onLocationObtained(location);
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
}
