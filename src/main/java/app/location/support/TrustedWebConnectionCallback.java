/*
 * Once the tabs service connects, prepares a session and launches the given URI as a trusted web
 * activity from VoiceEntryActivity.
 */
package app.location.support;

import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import app.belreren.VoiceEntryActivity;

public final class TrustedWebConnectionCallback extends CustomTabsServiceConnection {
    public final VoiceEntryActivity voiceActivity;
    public final Uri uri;

    public TrustedWebConnectionCallback(VoiceEntryActivity voiceActivity, Uri uri) {
        this.voiceActivity = voiceActivity;
        this.uri = uri;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }

    @Override
    public final void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
        // Does nothing if the activity is finishing, is destroyed, or has already launched
        // (finishOnRestart set).
        if (!voiceActivity.isFinishing() && !voiceActivity.isDestroyed() && !voiceActivity.finishOnRestart) {
            client.warmup(0L);

            NavigationSession holder = voiceActivity.session;
            CustomTabsSession session = client.newSession(
                holder.callback = new NavigationCallback(holder, new CustomTabsCallback()));

            // Without a session nothing can be launched, so the activity closes instead.
            if (session == null) {
                voiceActivity.finish();
            } else {
                voiceActivity.session.session = session;
                // The flag is set before launching, so a later connection callback returns at the
                // check above instead of launching twice.
                voiceActivity.finishOnRestart = true;
                new TrustedWebActivityIntentBuilder(uri).build(session).launchTrustedWebActivity(voiceActivity);
            }
        }
    }
}
