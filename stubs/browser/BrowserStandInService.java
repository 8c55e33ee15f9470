/*
 * Stand-in for the browser: a Custom Tabs service that answers warmup, newSession,
 * validateRelationship (validated for https origins), requestPostMessageChannel (refused for an
 * origin other than the loaded page's) and postMessage, and records what it was asked in `log`.
 * loadPage reports a page load to the last session, sendPageMessage hands it a page message, and
 * sendCommand calls the app's Trusted Web Activity service as a browser does.
 */
package browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.customtabs.trusted.ITrustedWebActivityCallback;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

/**
 * Imitates a browser's Custom Tabs service. Each request it gets is written to the shared static
 * log. lastSession and page hold the state that loadPage, sendPageMessage and the request-channel
 * check read. loadPage and sendPageMessage need newSession to have run first, because they call
 * back through lastSession.
 */
public class BrowserStandInService extends CustomTabsService {
    public static final List<String> log = new ArrayList<>();
    public static CustomTabsSessionToken lastSession;
    public static Uri page;

    public static final ITrustedWebActivityCallback.Stub callback = new ITrustedWebActivityCallback.Stub() {
        @Override
        public void onExtraCallback(String name, Bundle args) {
            log.add("callback " + name + " " + args);
        }
    };

    @Override
    protected boolean warmup(long flags) {
        log.add("warmup");
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        lastSession = sessionToken;
        log.add("newSession");
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        log.add("mayLaunchUrl " + url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return requestPostMessageChannel(sessionToken, postMessageOrigin, postMessageOrigin, new Bundle());
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin,
            Uri postMessageTargetOrigin, Bundle extras) {
        log.add("requestPostMessageChannel " + postMessageTargetOrigin);
        if (page != null && !postMessageTargetOrigin.equals(
                new Uri.Builder().scheme(page.getScheme()).authority(page.getAuthority()).build())) {
            log.add("refused: the page is " + page);
            return false;
        }
        sessionToken.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        log.add("postMessage " + message);
        // A browser passes the message on to the page, but this stub delivers it nowhere and still
        // reports success.
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        // Only the scheme is checked here, so any https origin is validated, while a browser
        // checks the origin's Digital Asset Links before validating.
        boolean validated = "https".equals(origin.getScheme());
        log.add("validateRelationship " + relation + " " + origin + " validated=" + validated);
        sessionToken.getCallback().onRelationshipValidationResult(relation, origin, validated, null);
        return true;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }

    public static void loadPage(Uri url) {
        log.add("loads " + url);
        page = url;
        lastSession.getCallback().onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        lastSession.getCallback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
    }

    public static void sendPageMessage(String message) {
        log.add("page message " + message);
        lastSession.getCallback().onPostMessage(message, null);
    }

    public static void sendCommand(Context context, String appPackage, String name, Bundle args) {
        Intent intent = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(appPackage);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                try {
                    Bundle result = ITrustedWebActivityService.Stub.asInterface(binder)
                            .extraCommand(name, args, callback.asBinder());
                    log.add("extraCommand " + name + " " + args + " -> " + result);
                } catch (RemoteException | RuntimeException e) {
                    log.add("extraCommand " + name + " failed " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
