/*
 * Runs a message from the page on the session's handler (action 1). Any message ends the ready
 * greeting's retries. A "worthstop.navigation.open" message starts, from the session's activity,
 * the map app's intent that NavigationSession.buildNavigationIntent builds; a refused one is
 * logged and starts nothing.
 */
package browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.support.NavigationCallback;
import app.location.support.NavigationSession;

public final class DeferredCall implements Runnable {
    public final NavigationCallback callback;
    public final String message;
    public final int action;

    public DeferredCall(NavigationCallback callback, String message, int action) {
        this.callback = callback;
        this.message = message;
        this.action = action;
    }

    @Override
    public void run() {
        NavigationSession session = (NavigationSession) callback.target;
        if (session.destroyed) return;
        session.finished = true;
        try {
            JSONObject json = new JSONObject(message);
            if (!"worthstop.navigation.open".equals(json.optString("type"))) return;
            Intent intent = NavigationSession.buildNavigationIntent(
                    json.optString("navigator", null), json.optString("directions", null));
            session.activity.startActivity(intent);
            Log.i("TrailpointNavigation", "navigation_opened=" + intent.getPackage());
        } catch (JSONException | IllegalArgumentException | ActivityNotFoundException e) {
            Log.w("TrailpointNavigation", "navigation_refused " + e.getMessage());
        }
    }
}
