/*
 * Turns each fix of a started location source into "onNewLocationAvailable" for the browser, with
 * the same bundle keys as LocationDelegate's hand-off, and a source's error into
 * "onNewLocationError". When the browser is gone, the delegate's source is stopped.
 */
package provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import app.location.support.CommonUtils;
import app.location.support.LocationDelegate;
import app.location.support.LocationResultDelivery;

/**
 * Registered as a LocationListener, so the source calls onLocationChanged once for each fix;
 * onError is called directly with a message that is already worded.
 */
public final class LocationResultCallback implements LocationListener {
    public final LocationDelegate delegate;
    public final TrustedWebActivityCallbackRemote callback;
    public final Context context;

    public LocationResultCallback(LocationDelegate delegate, TrustedWebActivityCallbackRemote callback, Context context) {
        this.delegate = delegate;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Latitude, longitude and timeStamp are always set. The other four keys are set only when
        // the fix carries them, so the browser can tell a missing value from a real zero.
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", location.getLatitude());
        bundle.putDouble("longitude", location.getLongitude());
        bundle.putLong("timeStamp", location.getTime());
        if (location.hasAltitude()) bundle.putDouble("altitude", location.getAltitude());
        if (location.hasAccuracy()) bundle.putDouble("accuracy", location.getAccuracy());
        if (location.hasBearing()) bundle.putDouble("bearing", location.getBearing());
        if (location.hasSpeed()) bundle.putDouble("speed", location.getSpeed());
        // A RemoteException means the browser's end of the binder can no longer be reached. The
        // event is recorded and the delegate's source is stopped, so it does not keep producing
        // fixes that nobody receives.
        try {
            callback.runExtraCallback("onNewLocationAvailable", bundle);
        } catch (RemoteException e) {
            CommonUtils.appendDiagnosticEvent(context, "twa_location_update delivered=false stopping");
            delegate.delegate.stop();
        }
    }

    /**
     * Runs the delivery at once on the caller's thread with kind 0, which LocationResultDelivery
     * sends as "onNewLocationError". A failed error delivery is only recorded as delivered=false
     * and stops nothing.
     */
    public void onError(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        new LocationResultDelivery(callback, bundle, context, 0).run();
    }
}
