/*
 * Stand-in for Google Play services' fused location client on a device without the services:
 * every call returns a task that fails with status 1 (service missing).
 */
package fused;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.a_2;
import androidx.fragment.app.g_2;

import api.ClientOptions;
import api.FusedProvider;
import app.location.support.CommonUtils;
import com.google.android.gms.common.api.Status;
import holder.LocationRequestHolder;
import request.LocationRequestSettings;
import tasks.CompletionSource;
import tasks.PendingTask;

public class FusedClient {
    public static final g_2 API = new g_2("LocationServices.API");

    public final Context context;
    public final g_2 api;

    public FusedClient(Activity activity, Context context, g_2 api, ClientOptions options, FusedProvider provider) {
        this.context = context;
        this.api = api;
    }

    public PendingTask execute(int mode, a_2 call) {
        return missing(api.name + " method " + call.c);
    }

    public PendingTask requestUpdates(LocationRequestSettings request, LocationRequestHolder token) {
        return missing(api.name + " location updates priority " + request.priority);
    }

    private static PendingTask missing(String what) {
        CompletionSource source = new CompletionSource();
        CommonUtils.resolveResult(new Status(1, "Google Play services is missing: " + what), null, source);
        return source.task;
    }
}
