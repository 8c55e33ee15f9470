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
        int action = this.action;
        LocationPermissionActivity locationPermissionActivity = this.activity;
        switch (action) {
            case 0:
                locationPermissionActivity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), LocationPermissionActivity.SERVICES_REQUEST_CODE);
                return;
            case 1:
                locationPermissionActivity.finish();
                return;
            case 2:
                locationPermissionActivity.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + locationPermissionActivity.getPackageName())), LocationPermissionActivity.APP_SETTINGS_REQUEST_CODE);
                return;
            default:
                locationPermissionActivity.finish();
                return;
        }
    }
}
