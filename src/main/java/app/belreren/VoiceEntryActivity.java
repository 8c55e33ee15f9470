/*
 * Accepts a voice deep link carrying a wsVoiceResume id and builds an app URL from that id and the
 * screen size. It hands the URL to a TrustedWebConnectionCallback and stays alive only while the
 * binding exists. onDestroy shuts down the NavigationSession before unbinding, and the "opened"
 * state finishes the activity on restart or recreation.
 */
package app.belreren;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;

import app.location.support.NavigationSession;
import app.location.support.TrustedWebConnectionCallback;

public class VoiceEntryActivity extends Activity {
    public NavigationSession session;
    public TrustedWebConnectionCallback connection;
    /**
     * True only when a package name was returned and bindCustomTabsService returned true. onDestroy unbinds only
     * in that case.
     */
    public boolean bound;
    /**
     * Saved as "opened". When true, onRestart finishes the activity, and a recreated instance
     * finishes in onCreate.
     */
    public boolean finishOnRestart;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String resume = null;
        if (data != null && "belreren".equals(data.getScheme())
                && "voice".equals(data.getHost())) {
            resume = data.getQueryParameter("wsVoiceResume");
        }
        // && binds tighter than ||, so this finishes when a recreated instance had "opened" set,
        // when the id is missing, or when the id is not lowercase 8-4-4-4-12 hex. For example,
        // "123e4567-e89b-12d3-a456-426614174000" passes, while the same id in uppercase fails.
        if (savedInstanceState != null && savedInstanceState.getBoolean("opened")
                || resume == null
                || !resume.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            finish();
            return;
        }
        // Width and height are sent as reported, so a screen width or height of 0 dp is passed
        // through unchanged.
        Uri appUri = NavigationSession.APP_ORIGIN.buildUpon()
                .path("/").appendQueryParameter("wsAndroidApp", "1")
                .appendQueryParameter("wsVoiceEntry", "1")
                .appendQueryParameter("wsVoiceResume", resume)
                .appendQueryParameter("wsWidthDp", String.valueOf(getResources()
                        .getConfiguration().screenWidthDp))
                .appendQueryParameter("wsHeightDp", String.valueOf(getResources()
                        .getConfiguration().screenHeightDp)).build();
        session = new NavigationSession(this);
        connection = new TrustedWebConnectionCallback(this, appUri);
        String packageName = CustomTabsClient.getPackageName(this, null);
        bound = packageName != null
                && CustomTabsClient.bindCustomTabsService(this, packageName, connection);
        if (!bound) finish();
    }

    @Override
    public final void onDestroy() {
        NavigationSession session = this.session;
        if (session != null) {
            // The session is marked destroyed, its handler messages are removed, and its callback
            // and pending queue are dropped before unbinding, so no queued work runs against a
            // destroyed activity.
            session.destroyed = true;
            session.handler.removeCallbacksAndMessages(null);
            session.callback = null;
            session.pending.clear();
        }
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (finishOnRestart) finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("opened", finishOnRestart);
    }
}
