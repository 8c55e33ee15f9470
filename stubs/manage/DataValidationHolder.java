/*
 * Stand-in for the browser helper's manage-data state: the screen, and its browser session once
 * it has one.
 */
package manage;

import androidx.browser.customtabs.CustomTabsSession;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

public final class DataValidationHolder {
    public final ManageDataLauncherActivity activity;
    public CustomTabsSession session;

    public DataValidationHolder(ManageDataLauncherActivity activity) {
        this.activity = activity;
    }
}
