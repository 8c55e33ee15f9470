/*
 * Stand-in for Google Play services' fused location client on a device without the services:
 * every call returns a task that fails with status 1 (service missing).
 */
package fused;

import android.app.Activity;
import android.content.Context;

import api.Api;
import api.ApiCall;
import app.location.support.CommonUtils;
import com.google.android.gms.common.api.Status;
import holder.LocationRequestHolder;
import options.ClientOptions;
import options.ClientSettings;
import request.LocationRequestSettings;
import tasks.CompletionSource;
import tasks.PendingTask;

public class FusedClient {
    public static final Api API = new Api("LocationServices.API");

    public final Context context;
    public final Api api;

    /**
     * This stub keeps only the context and the API key and ignores the activity, options and
     * settings, while the library's client keeps its options.
     */
    public FusedClient(Activity activity, Context context, Api api, ClientOptions options, ClientSettings settings) {
        this.context = context;
        this.api = api;
    }

    public PendingTask execute(int mode, ApiCall call) {
        return missing(api.name + " method " + call.methodKey);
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
