/*
 * Handles the buttons of the location dialogs. Action 0 opens the system location settings, and
 * action 2 opens this app's details page. Both start with a request code, so the outcome returns
 * to the activity's onActivityResult. Action 1 and any other value close the activity.
 */
package app.location.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.belreren.LocationPermissionActivity;

public final class LocationDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final LocationPermissionActivity activity;

    public LocationDialogClickListener(LocationPermissionActivity locationPermissionActivity, int action) {
        this.action = action;
        this.activity = locationPermissionActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int flags;
        int action = this.action;
        LocationPermissionActivity locationPermissionActivity = this.activity;
        switch (action) {
            case 0:
                flags = LocationPermissionActivity.defaultFlags;
                // 4203: request code for the location settings screen
                locationPermissionActivity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 4203);
                return;
            case 1:
                flags = LocationPermissionActivity.defaultFlags;
                locationPermissionActivity.finish();
                return;
            case 2:
                flags = LocationPermissionActivity.defaultFlags;
                // 4202: request code for the app details settings screen
                locationPermissionActivity.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + locationPermissionActivity.getPackageName())), 4202);
                return;
            default:
                flags = LocationPermissionActivity.defaultFlags;
                locationPermissionActivity.finish();
                return;
        }
    }
}
