/*
 * Stand-in for Google Play services' location client, built from its API key, settings and
 * options; its calls are the fused client's.
 */
package client;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.g_2;

import api.ClientOptions;
import api.FusedProvider;
import fused.FusedClient;
import options.ClientSettings;

public final class LocationClient extends FusedClient {
    public static final g_2 api = FusedClient.API;

    public LocationClient(Context context, Activity activity, g_2 key, ClientSettings settings,
            options.ClientOptions clientOptions) {
        super(activity, context, key, ClientOptions.DEFAULT, FusedProvider.DEFAULT);
    }
}
