/*
 * A cached fix answers at once on the caller's thread. Otherwise the answer comes later on the
 * main looper. Every outcome reaches the caller through LocationCallback, and failures arrive as
 * onError with a message.
 */
package com.hc.unit_webview.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One location for the page: the last known one, else a single update from the best enabled provider.
 */
public class LocationUtils2 {

    public interface LocationCallback {
        void onLocationReceived(double latitude, double longitude);

        void onError(String errorMessage);
    }

    @SuppressLint("MissingPermission")
    public static void requestLocation(Context context, LocationCallback callback) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is asked first, so a cached GPS fix wins over a network one even if it is older.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    callback.onLocationReceived(last.getLatitude(), last.getLongitude());
                    return;
                }
            }
            // GPS is preferred when both providers are enabled. With neither enabled, onError is
            // called immediately and nothing is requested.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            if (provider == null) {
                callback.onError("定位服务未开启");
                return;
            }
            // The listener serves a single update. Its callbacks run on the main thread because of
            // the looper passed below.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationReceived(location.getLatitude(), location.getLongitude());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // A provider switched off while the request is pending is reported through
                    // onError.
                    callback.onError("定位服务未开启");
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Reached when location permission is missing. The exception's message is passed on
            // unchanged.
            callback.onError(e.getMessage());
        }
    }
}
