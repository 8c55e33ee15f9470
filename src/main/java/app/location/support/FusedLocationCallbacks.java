/*
 * Receives the results of fused location requests for LocationPermissionActivity. The kind code
 * picks the meaning: 0 is a cached location, 2 is a current location, and any other value is
 * availability. The failure kinds are 1 and 3, with any other value meaning availability. So each
 * request needs its own instance with the matching kind. Success paths may hand a location to
 * completeAcquisition. Failures only log and record a diagnostic event.
 */
package app.location.support;

import android.location.Location;
import android.util.Log;

import app.belreren.LocationPermissionActivity;

import com.google.android.gms.location.LocationAvailability;

import results.ResultListener;

public final class FusedLocationCallbacks implements ResultListener {

    public final int kind;
    public final LocationPermissionActivity activity;

    public FusedLocationCallbacks(LocationPermissionActivity locationPermissionActivity, int kind) {
        this.kind = kind;
        this.activity = locationPermissionActivity;
    }

    @Override // results.ResultListener
    public void onFusedResult(Object object) {
        int kind = this.kind;
        LocationPermissionActivity locationPermissionActivity = this.activity;
        switch (kind) {
            case 0:
                Location location = (Location) object;
                // Results that arrive after the activity has finished are dropped, as are null
                // cached results.
                if (locationPermissionActivity.finished || location == null) {
                    return;
                }
                Log.i("BelreRenLocation", "Fused cached location ageMs=" + LocationPermissionActivity.locationAgeMs(location));
                // Accuracy is written as -1.0 when the fix has none, so the log always has a
                // number.
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_cached age_ms=" + LocationPermissionActivity.locationAgeMs(location) + " accuracy_m=" + (location.hasAccuracy() ? location.getAccuracy() : -1.0f));
                // A stale fix can still become bestLocation, which keeps it for later comparison
                // by other paths.
                if (LocationPermissionActivity.isBetterLocation(location, locationPermissionActivity.bestLocation)) {
                    locationPermissionActivity.bestLocation = location;
                }
                // 600000 ms is ten minutes. A fix 300000 ms old completes the acquisition at once.
                // A fix 700000 ms old is only kept as a candidate.
                if (LocationPermissionActivity.locationAgeMs(location) <= LocationPermissionActivity.MAX_CACHED_LOCATION_AGE_MS) {
                    locationPermissionActivity.completeAcquisition(location);
                    return;
                }
                return;
            case 2:
                Location currentLocation = (Location) object;
                if (locationPermissionActivity.finished) {
                    return;
                }
                // A null current result does not end the acquisition. It is only logged, and other
                // sources can still complete it.
                if (currentLocation != null) {
                    Log.i("BelreRenLocation", "Fused current location received");
                    CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_current received=true accuracy_m=" + (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : -1.0f));
                    locationPermissionActivity.completeAcquisition(currentLocation);
                    return;
                }
                Log.w("BelreRenLocation", "Fused current location returned null");
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_current received=false result=null");
                return;
            default:
                LocationAvailability locationAvailability = (LocationAvailability) object;
                // The event records true only when availability is non-null and its status is
                // below 1000.
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_availability=" + (locationAvailability != null && locationAvailability.status < 1000));
                return;
        }
    }

    /**
     * Failures never call completeAcquisition. They only log and record the exception's class
     * name, and the current-location failure also records its message.
     */
    public void onFusedFailure(Exception exc) {
        int kind = this.kind;
        LocationPermissionActivity locationPermissionActivity = this.activity;
        switch (kind) {
            case 1:
                Log.w("BelreRenLocation", "Unable to obtain fused cached location", exc);
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_cached_failed error=" + exc.getClass().getSimpleName());
                return;
            case 3:
                Log.w("BelreRenLocation", "Fused current location failed", exc);
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_current_failed error=" + exc.getClass().getSimpleName() + " message=" + exc.getMessage());
                return;
            default:
                Log.w("BelreRenLocation", "Unable to query fused availability", exc);
                CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "fused_availability_failed error=" + exc.getClass().getSimpleName());
                return;
        }
    }
}
