/*
 * Stand-in for the browser helper's permission request screen: it asks for the permissions in
 * EXTRA_PERMISSIONS, sends whether location is granted to the Messenger in
 * EXTRA_RESULT_RECEIVER as "locationPermissionResult", and finishes.
 */
package com.google.androidbrowserhelper.locationdelegation;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class PermissionRequestActivity extends Activity {
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("EXTRA_PERMISSIONS"), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        Bundle data = new Bundle();
        data.putBoolean("locationPermissionResult", granted);
        Message message = Message.obtain();
        message.setData(data);
        try {
            ((Messenger) getIntent().getParcelableExtra("EXTRA_RESULT_RECEIVER")).send(message);
        } catch (RemoteException e) {
            Log.w("BelreRenLocation", "Unable to send the permission result", e);
        }
        finish();
    }
}
