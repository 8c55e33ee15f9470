/*
 * Stand-in for Google Play services' location client, built from its API key, settings and
 * options; its calls are the fused client's.
 */
package client;

import android.app.Activity;
import android.content.Context;

import api.Api;
import fused.FusedClient;
import options.ClientOptions;
import options.ClientSettings;

public final class LocationClient extends FusedClient {
    public static final Api api = FusedClient.API;

    public LocationClient(Context context, Activity activity, Api key, ClientSettings settings,
            ClientOptions clientOptions) {
        super(activity, context, key, clientOptions, settings);
    }
}
