/*
 * Stand-in for the browser helper's manage-data screen, Android's manage-space screen for the
 * app: it connects to the browser, validates the app origin through NavigationCallback type 1,
 * and then opens the browser's site settings for that origin.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.customtabs.TrustedWebUtils;

import app.location.support.NavigationCallback;
import app.location.support.NavigationSession;
import manage.DataValidationHolder;

public class ManageDataLauncherActivity extends Activity {
    public CustomTabsServiceConnection connection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = CustomTabsClient.getPackageName(this, null);
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                DataValidationHolder holder = new DataValidationHolder(ManageDataLauncherActivity.this);
                holder.session = client.newSession(new NavigationCallback(holder));
                if (holder.session == null) {
                    finish();
                    return;
                }
                holder.session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN,
                        NavigationSession.APP_ORIGIN, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // When no browser is found, this stub just finishes without a word, whereas the browser
        // helper's screen shows the user a message that managing data is not supported before it
        // finishes.
        if (packageName == null || !CustomTabsClient.bindCustomTabsService(this, packageName, connection)) {
            connection = null;
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (connection != null) unbindService(connection);
        super.onDestroy();
    }

    // Opens the browser's site settings for the validated app origin.
    public static void launchSiteSettings(ManageDataLauncherActivity activity, CustomTabsSession session) {
        TrustedWebUtils.launchBrowserSiteSettings(activity, session, NavigationSession.APP_ORIGIN);
        activity.finish();
    }
}
