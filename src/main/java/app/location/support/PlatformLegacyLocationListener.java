/*
 * Forwards a location update for one named platform provider to the activity, recording the
 * provider in diagnostics first.
 */
package app.location.support;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.belreren.LocationPermissionActivity;

public final class PlatformLegacyLocationListener implements LocationListener {

    public final LocationPermissionActivity activity;
    public final String provider;

    public PlatformLegacyLocationListener(LocationPermissionActivity locationPermissionActivity, String provider) {
        this.activity = locationPermissionActivity;
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        CommonUtils.appendDiagnosticEvent(this.activity, "platform_legacy provider=" + this.provider + " received=true");
        // Every update calls completeAcquisition. No age or accuracy check is made here.
        this.activity.completeAcquisition(location);
    }

    /**
     * Provider and status changes are ignored; only location updates affect the acquisition.
     */
    @Override
    public void onProviderDisabled(String str) {
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
