/*
 * Once the tabs service connects, prepares a session and launches the given URI as a trusted web
 * activity from VoiceEntryActivity.
 */
package app.location.support;

import android.content.ComponentName;
import android.net.Uri;
import android.os.RemoteException;

import androidx.emoji2.text.v_2;

import app.belreren.VoiceEntryActivity;

import callbacks.TabsCallback;
import launcher.TwaIntentBuilder;
import tabs.TabsServiceConnection;
import tabs.TabsSession;
import tabsservice.TabsService;
import tabsservice.TabsServiceProxy;

public final class TrustedWebConnectionCallback extends TabsServiceConnection {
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
    public final void onClientConnected(v_2 client) {
        // Does nothing if the activity is finishing, is destroyed, or has already launched
        // (finishOnRestart set).
        if (!voiceActivity.isFinishing() && !voiceActivity.isDestroyed() && !voiceActivity.finishOnRestart) {
            try {
                ((TabsServiceProxy) (TabsService) client.a).warmup();
            } catch (RemoteException e) {
            }

            SessionHolder holder = voiceActivity.session;
            TabsSession session = client.d(
                new SessionCallback(holder, new TabsCallback(9)), null);

            // Without a session nothing can be launched, so the activity closes instead.
            if (session == null) {
                voiceActivity.finish();
            } else {
                voiceActivity.session.current = session;
                // The flag is set before launching, so a later connection callback returns at the
                // check above instead of launching twice.
                voiceActivity.finishOnRestart = true;
                new TwaIntentBuilder(uri).withSession(session).launch(voiceActivity);
            }
        }
    }
}
