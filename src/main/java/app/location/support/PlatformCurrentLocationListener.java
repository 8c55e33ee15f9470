/*
 * Receives a platform current-location result for one named provider and forwards any non-null fix
 * to the activity.
 */
package app.location.support;

import android.location.Location;

import app.belreren.LocationPermissionActivity;

import java.util.function.Consumer;

public final class PlatformCurrentLocationListener implements Consumer {

    public final LocationPermissionActivity activity;
    /**
     * The provider name is included in every event, so diagnostics show which provider answered.
     */
    public final String provider;

    public PlatformCurrentLocationListener(LocationPermissionActivity locationPermissionActivity, String provider) {
        this.activity = locationPermissionActivity;
        this.provider = provider;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Location location = (Location) obj;
        LocationPermissionActivity locationPermissionActivity = this.activity;
        String str = this.provider;
        // A null result is only recorded. The acquisition stays open for other sources, which can
        // still complete it.
        if (location != null) {
            CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "platform_current provider=" + str + " received=true accuracy_m=" + (location.hasAccuracy() ? location.getAccuracy() : -1.0f));
            locationPermissionActivity.completeAcquisition(location);
            return;
        }
        CommonUtils.appendDiagnosticEvent(locationPermissionActivity, "platform_current provider=" + str + " received=false");
    }
}
