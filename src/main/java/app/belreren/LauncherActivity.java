/*
 * The launcher entry. It opens the web app in a Trusted Web Activity through the browser: from the
 * launcher icon the app URL with the screen size, and for LocationPermissionActivity's hand-off
 * the https URL on the app origin that it was given, as it is. The browser's Token goes to the
 * token store that DelegationService reads. With no browser it finishes, and once the web app has
 * been opened, coming back to this activity, or to its recreated instance, finishes it too.
 */
package app.belreren;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.location.support.DelayedInitTask;
import app.location.support.NavigationSession;

public class LauncherActivity extends Activity {
    public CustomTabsServiceConnection connection;
    /**
     * Set once the web app was handed to the browser, and saved as "opened"; onRestart then
     * finishes the activity, and a recreated instance finishes in onCreate.
     */
    public boolean launched;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("opened")) {
            finish();
            return;
        }
        new DelayedInitTask(new ProfileInstallerInitializer(), getApplicationContext()).run();
        Uri data = getIntent().getData();
        final Uri uri = data != null && "https".equals(data.getScheme())
                && NavigationSession.APP_ORIGIN.getHost().equals(data.getHost())
                ? data
                : NavigationSession.APP_ORIGIN.buildUpon()
                        .path("/").appendQueryParameter("wsAndroidApp", "1")
                        .appendQueryParameter("wsWidthDp", String.valueOf(getResources()
                                .getConfiguration().screenWidthDp))
                        .appendQueryParameter("wsHeightDp", String.valueOf(getResources()
                                .getConfiguration().screenHeightDp)).build();
        String packageName = CustomTabsClient.getPackageName(this, null);
        if (packageName == null) {
            finish();
            return;
        }
        DelegationService.tokenStore(this).store(Token.create(packageName, getPackageManager()));
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                if (launched || isFinishing() || isDestroyed()) return;
                client.warmup(0L);
                CustomTabsSession session = client.newSession(null);
                if (session == null) {
                    finish();
                    return;
                }
                launched = true;
                new TrustedWebActivityIntentBuilder(uri).build(session)
                        .launchTrustedWebActivity(LauncherActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(this, packageName, connection)) {
            connection = null;
            finish();
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (launched) finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("opened", launched);
    }

    @Override
    public final void onDestroy() {
        if (connection != null) unbindService(connection);
        super.onDestroy();
    }

    // Either the fine or the coarse location permission is enough.
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
