/*
 * Runs one GPS listener at a time: start creates a listener that passes each fix to the caller's
 * callback and registers it with LocationManager, and stop unregisters it. The manager and
 * listener fields are the only state shared by the two calls, so stop has effect only on the
 * instance whose start registered the listener.
 */
package dralador.messages;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * GPS location updates (every second, any distance) delivered on the main looper until stop().
 * The caller checks the location permission first.
 */
public class LocationTracker {

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    private LocationManager locationManager;
    private LocationListener listener;

    public void start(Context context, final LocationCallback callback) {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationChanged(location);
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
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // These checks make stop do nothing before start, and clearing listener makes a second
        // stop do nothing as well.
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
