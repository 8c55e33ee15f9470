/*
 * Stand-in for the browser helper's platform location source: LocationManager updates from GPS
 * for high accuracy, else from the network provider, each fix to the callback until stop().
 */
package provider;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public final class SystemLocationSource implements LocationSource {
    public Context context;
    public LocationManager manager;
    public LocationResultCallback callback;

    @Override
    public void start(LocationResultCallback callback, boolean highAccuracy) {
        stop();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, callback, Looper.getMainLooper());
            this.callback = callback;
        } catch (RuntimeException e) {
            // No permission, or no such provider on this device.
            callback.onError(provider + " location unavailable: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (callback != null) {
            manager.removeUpdates(callback);
            callback = null;
        }
    }
}
