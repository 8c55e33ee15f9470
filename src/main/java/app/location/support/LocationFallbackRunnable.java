/*
 * Runs a delayed step for LocationPermissionActivity. Action 0 ends the acquisition with whatever
 * recent fix exists, and any other action closes the activity.
 */
package app.location.support;

import android.location.Location;

import app.belreren.LocationPermissionActivity;

public final class LocationFallbackRunnable implements Runnable {

    public final int action;
    public final LocationPermissionActivity activity;

    public LocationFallbackRunnable(LocationPermissionActivity locationPermissionActivity, int action) {
        this.action = action;
        this.activity = locationPermissionActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                LocationPermissionActivity locationPermissionActivity = this.activity;
                Location bestLocation = locationPermissionActivity.bestLocation;
                // Only a bestLocation at most 600000 ms old is passed on. A fix 8 minutes old is
                // used, while a fix 12 minutes old, or no fix at all, yields null.
                locationPermissionActivity.completeAcquisition((bestLocation == null || LocationPermissionActivity.locationAgeMs(bestLocation) > LocationPermissionActivity.MAX_CACHED_LOCATION_AGE_MS) ? null : bestLocation);
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
