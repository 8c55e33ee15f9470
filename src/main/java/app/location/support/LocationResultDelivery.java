/*
 * Delivers a location result to the browser as an extra callback: kind 1 is a fix,
 * "onNewLocationAvailable", and any other kind an error, "onNewLocationError" with "message".
 * The delivery is recorded as a diagnostic event.
 */
package app.location.support;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public final class LocationResultDelivery implements Runnable {
    public final TrustedWebActivityCallbackRemote callback;
    public final Bundle bundle;
    public final Context context;
    public final int kind;

    public LocationResultDelivery(TrustedWebActivityCallbackRemote callback, Bundle bundle, Context context, int kind) {
        this.callback = callback;
        this.bundle = bundle;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        String name = kind == 1 ? "onNewLocationAvailable" : "onNewLocationError";
        boolean delivered;
        try {
            callback.runExtraCallback(name, bundle);
            delivered = true;
        } catch (RemoteException e) {
            delivered = false;
        }
        CommonUtils.appendDiagnosticEvent(context, "twa_callback name=" + name + " delivered=" + delivered);
    }
}
