/*
 * Stand-in for the browser helper's Play services location source: fused updates through the
 * location client stand-in go to the callback, and a failure is logged.
 */
package provider;

import android.content.Context;
import android.location.Location;
import android.os.WorkSource;
import android.util.Log;

import app.location.support.CommonUtils;
import client.LocationClient;
import holder.LocationRequestHolder;
import request.LocationRequestSettings;
import results.ResultListener;
import tasks.PendingTask;

public final class GmsLocationSource implements LocationSource {
    public final Context context;
    public final LocationClient client;
    public LocationRequestHolder request;

    public GmsLocationSource(Context context, LocationClient client) {
        this.context = context;
        this.client = client;
    }

    @Override
    public void start(LocationResultCallback callback, boolean highAccuracy) {
        stop();
        request = new LocationRequestHolder(LocationRequestHolder.SOURCE);
        LocationRequestSettings settings = new LocationRequestSettings(0L, 0,
                highAccuracy ? 100 : 102, Long.MAX_VALUE, false, 0, new WorkSource(null), null);
        PendingTask updates = client.requestUpdates(settings, (LocationRequestHolder) request.inner);
        updates.addOnSuccessListener(null, listener(callback));
        updates.addOnFailureListener(null, listener(callback));
    }

    private ResultListener listener(LocationResultCallback callback) {
        return new ResultListener() {
            @Override
            public void onFusedResult(Object result) {
                if (result instanceof Location) callback.onLocationChanged((Location) result);
            }

            @Override
            public void onFusedFailure(Exception e) {
                Log.w("BelreRenLocation", "Fused location updates failed", e);
                CommonUtils.appendDiagnosticEvent(context, "gms_updates_failed error=" + e.getMessage());
            }
        };
    }

    @Override
    public void stop() {
        if (request != null) {
            ((PendingTask) ((LocationRequestHolder) request.inner).inner).complete(null);
            request = null;
        }
    }
}
