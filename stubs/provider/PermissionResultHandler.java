/*
 * Stand-in for the browser helper's permission result handler: hands the outcome that
 * PermissionRequestActivity sends to the browser as "checkAndroidLocationPermission".
 */
package provider;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public final class PermissionResultHandler implements Handler.Callback {
    public final TrustedWebActivityCallbackRemote callback;

    public PermissionResultHandler(TrustedWebActivityCallbackRemote callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            callback.runExtraCallback("checkAndroidLocationPermission", message.getData());
        } catch (RemoteException e) {
            Log.w("BelreRenLocation", "Unable to report the location permission", e);
        }
        return true;
    }
}
