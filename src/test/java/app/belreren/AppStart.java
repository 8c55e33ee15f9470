/*
 * The start: runs the app on Robolectric as a phone would, with the stand-in browser
 * (stubs/browser/BrowserStandInService) installed, and prints what comes out.
 *
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.OPTION=VALUE ...]
 *
 * Options: url (the intent's data; none is the launcher icon), component (an activity of the app
 * to open by class name), permission (location granted, default true), asked (the prompt was
 * asked before, default false), services (location services on, default true), fix ("lat,lon" or
 * "lat,lon,accuracy", a fix that the device's providers report), click (comma-separated: a view
 * id of the open screen, or positive/negative for a dialog's buttons), message (a page message
 * that the browser hands the app), command (an extra command that the browser sends
 * DelegationService), highAccuracy (for startLocation).
 */
package app.belreren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.TrustedWebActivityService;

import browser.BrowserStandInService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The package that installBrowser registers with an http/https VIEW activity and a Custom Tabs
     * service, so LauncherActivity's browser lookup can find it.
     */
    public static final String BROWSER = "org.example.browser";
    /**
     * Mapped to BROWSER in installBrowser and set as the calling uid in command, so a caller check
     * that resolves the uid to packages gets BROWSER.
     */
    public static final int BROWSER_UID = 10123;

    /**
     * Every line that start prints, in order. note and click also use out.contains on it, so some
     * events are written only once.
     */
    public final List<String> out = new ArrayList<>();
    /**
     * The app activity that open created most recently; click, the permission note and the report
     * read use it. opened keeps all of them, so note can report each one that finishes.
     */
    public Activity current;
    public final List<Activity> opened = new ArrayList<>();
    /**
     * How many entries of BrowserStandInService.log are already copied into out. It starts at 0,
     * which matches the log that installBrowser clears.
     */
    private int logged;
    /**
     * The last permission request already printed, compared by identity, so the same request is
     * not printed again on every note.
     */
    private Object prompt;

    // Installs the stand-in browser: its package and signature, a VIEW activity for http and
    // https, and its Custom Tabs service with the binding that bindService reaches.
    public static Application installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        // The browser's statics outlive a single run in the JVM, so its log, session and page are
        // reset before anything is bound.
        BrowserStandInService.log.clear();
        BrowserStandInService.lastSession = null;
        BrowserStandInService.page = null;
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signingInfo = new SigningInfo();
        // Two signers: Token.matches then compares fingerprints, which Robolectric can answer.
        Signature[] signatures = {new Signature(new byte[] {1, 2, 3, 4}), new Signature(new byte[] {5, 6, 7, 8})};
        // The current signers and the past signing certificates are set to the same pair.
        shadowOf(info.signingInfo).setSignatures(signatures);
        shadowOf(info.signingInfo).setPastSigningCertificates(signatures);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(BROWSER, BrowserStandInService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // Without this filter the lookup of Custom Tabs providers would not list the browser, and
        // LauncherActivity would finish for lack of one.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // This must equal the intent that CustomTabsClient.bindCustomTabsService binds with, which
        // is the action plus the browser's package, or Robolectric will not hand back this binder.
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.setupService(BrowserStandInService.class).onBind(bind));
        // The app's Trusted Web Activity service, as the system binds it for the browser.
        Intent twa = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
        // Binding through the Trusted Web Activity action reaches a freshly set-up
        // DelegationService, which has its own LocationDelegate.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(twa,
                new ComponentName(app, DelegationService.class),
                Robolectric.setupService(DelegationService.class).onBind(twa));
        // Token checks resolve the caller's uid through getPackagesForUid, so BROWSER_UID has to
        // map back to BROWSER.
        shadowOf(app.getPackageManager()).setPackagesForUid(BROWSER_UID, BROWSER);
        return app;
    }

    // Sets the location permission and whether location services and both providers are on.
    public static void device(Application app, boolean permission, boolean services) {
        // Both permissions are always granted or denied together here, although
        // LauncherActivity.hasLocationPermission accepts either one.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (permission) shadowOf(app).grantPermissions(location);
        else shadowOf(app).denyPermissions(location);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The single services flag switches both location services and both providers, so no case
        // with only one provider is produced.
        shadowOf(manager).setLocationEnabled(services);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, services);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, services);
    }

    // The device's GPS and network providers report a fix, taken now.
    public static void reportFix(Application app, double latitude, double longitude, float accuracy) {
        // Each provider gets its own Location with the same coordinates. Wall time and elapsed
        // realtime are both set to now, so an age check on either clock sees a fresh fix.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
    }

    // Opens an intent as the phone does: an activity of the app is created and resumed; what the
    // browser or another app would open is only noted.
    public void open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component is looked up directly. Otherwise the package manager resolves the
        // intent, so the launcher MAIN intent that is limited to the app's package lands on the
        // app's launcher activity.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = intent.getComponent() != null
                ? app.getPackageManager().getActivityInfo(intent.getComponent(), 0)
                : resolved == null ? null : resolved.activityInfo;
        // An intent that resolves to nothing, or to another package, is only described. For
        // example, LauncherActivity's Trusted Web Activity launch carries package BROWSER and is
        // printed as "browser opens ... trusted_web_activity=true".
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            out.add((BROWSER.equals(intent.getPackage()) ? "browser opens " : "started ")
                    + (intent.getAction() == null ? "" : intent.getAction() + " ")
                    + (intent.getData() == null ? "" : intent.getData() + " ")
                    + (intent.getPackage() == null ? "" : "package=" + intent.getPackage() + " ")
                    + (intent.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY)
                    ? "trusted_web_activity=" + intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false) : "")
                    + (intent.hasExtra(Intent.EXTRA_INTENT) ? "sharing " + ((Intent) intent
                    .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).length() + " characters" : ""));
            // Only a Trusted Web Activity launch makes the browser load the page, which is how
            // later page messages get a page to come from.
            if (intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false)) {
                BrowserStandInService.loadPage(intent.getData());
            }
            return;
        }
        out.add("opened " + info.name + (intent.getData() == null ? "" : " " + intent.getData()));
        // setup() takes the activity through create, start and resume, so anything it does on
        // resume has already happened.
        current = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        opened.add(current);
        // Noting at once follows an activity that started another one or finished inside onCreate,
        // without waiting for the looper.
        note();
    }

    // Runs the main looper for the given time, a second at a time, following what was started.
    public void run(long millis) throws Exception {
        // Idles in steps of at most a second and notes after each step. For example, run(3_500)
        // idles 1000, 1000, 1000 and then 500 ms, so activities started along the way are opened
        // between steps.
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - t)));
            note();
        }
    }

    // Notes the browser's log, a requested permission, a dialog, and follows started activities.
    public void note() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (logged < BrowserStandInService.log.size()) out.add("browser: " + BrowserStandInService.log.get(logged++));
        // Before any activity has been opened there is nothing to ask about a permission request.
        Object prompt = current == null ? null : shadowOf(current).getLastRequestedPermission();
        if (prompt != null && prompt != this.prompt) {
            this.prompt = prompt;
            out.add("permission prompt " + String.join(",", shadowOf(current).getLastRequestedPermission().requestedPermissions));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the key, so a second dialog with the same title is not printed again.
        if (dialog != null && dialog.isShowing() && !out.contains("dialog " + shadowOf(dialog).getTitle())) {
            out.add("dialog " + shadowOf(dialog).getTitle());
        }
        for (Activity activity : opened) {
            // The class name plus the identity hash tells a recreated instance apart from the one
            // before it.
            String finished = "finished " + activity.getClass().getName() + "@" + Integer.toHexString(activity.hashCode());
            if (activity.isFinishing() && !out.contains(finished)) out.add(finished);
        }
        // Drains every activity started since the last check. open calls note itself, so
        // activities started by the newly opened one are followed before this loop goes on.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) open(next);
    }

    /**
     * The toast count is read first and the clipboard is cleared, so a toast or clip seen
     * afterwards can only come from this click.
     */
    public void click(String name) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        ClipboardManager clipboard = current.getSystemService(ClipboardManager.class);
        clipboard.clearPrimaryClip();
        if (name.equals("positive") || name.equals("negative")) {
            dialog.getButton(name.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            // A view is found by its id name in the app's resources, so "copy" reaches R.id.copy
            // on LocationDiagnosticsActivity.
            current.findViewById(current.getResources().getIdentifier(name, "id", current.getPackageName())).performClick();
        }
        out.add("clicked " + name + (ShadowToast.shownToastCount() == toasts ? "" : " toast=" + ShadowToast.getTextOfLatestToast())
                + (clipboard.hasPrimaryClip() ? " clipboard=" + clipboard.getPrimaryClip().getItemAt(0).getText().length() + " characters" : "")
                + " finishing=" + current.isFinishing());
        note();
    }

    public void command(String name, Bundle args) {
        // Set before the call, so the binder call into DelegationService looks as if it came from
        // the browser's uid.
        ShadowBinder.setCallingUid(BROWSER_UID);
        BrowserStandInService.sendCommand(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName(), name, args);
    }

    /**
     * Returns "" when no diagnostic event has been recorded.
     */
    public static String events(Application app) {
        return app.getSharedPreferences("belreren_location_diagnostics", 0).getString("events", "");
    }

    @Test
    public void start() throws Exception {
        Application app = installBrowser();
        // Permission and services default to on; only the literal "false" turns either one off.
        device(app, !"false".equals(System.getProperty("start.permission")),
                !"false".equals(System.getProperty("start.services")));
        // Written before any activity starts, so the app sees the prompt as already asked from its
        // first read.
        if (Boolean.getBoolean("start.asked")) {
            app.getSharedPreferences("belreren_location", 0).edit().putBoolean("permission_requested", true).commit();
        }
        String url = System.getProperty("start.url");
        String component = System.getProperty("start.component");
        // component takes precedence over url. A name without a dot is taken in app.belreren, so
        // "LocationDiagnosticsActivity" opens app.belreren.LocationDiagnosticsActivity. With
        // neither option set, the launcher intent is used.
        Intent intent = component != null
                ? new Intent().setClassName(app, component.contains(".") ? component : "app.belreren." + component)
                : url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        open(intent);
        if (current instanceof LocationDiagnosticsActivity) {
            out.add("report:\n" + ((LocationDiagnosticsActivity) current).reportView.getText());
        }
        String fix = System.getProperty("start.fix");
        // "47.37,8.54" gives accuracy 10 and "47.37,8.54,3" gives 3. The fix is reported after the
        // first 100 ms, once the opened screen has run briefly.
        String[] parts = fix == null ? null : fix.split(",");
        run(100);
        if (parts != null) reportFix(app, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                parts.length > 2 ? Float.parseFloat(parts[2]) : 10f);
        // An unset or empty property splits to a single "", which is skipped.
        for (String name : System.getProperty("start.click", "").split(",")) if (!name.isEmpty()) click(name);
        run(3_000);
        if (System.getProperty("start.message") != null) {
            BrowserStandInService.sendPageMessage(System.getProperty("start.message"));
        }
        // The message comes 3 s after the clicks, and the run then goes on for about 27 s more,
        // about 30 s in all, before any command.
        run(27_000);
        if (System.getProperty("start.command") != null) {
            Bundle args = new Bundle();
            // enableHighAccuracy is false unless start.highAccuracy is exactly true.
            args.putBoolean("enableHighAccuracy", Boolean.getBoolean("start.highAccuracy"));
            command(System.getProperty("start.command"), args);
            run(1_000);
            // The second fix is 0.001 degrees further north with accuracy 5, reported a second
            // after the command, so a source the command started has a new fix to forward.
            if (parts != null) reportFix(app, Double.parseDouble(parts[0]) + 0.001, Double.parseDouble(parts[1]), 5f);
            run(1_000);
        }
        out.add("diagnostic events:\n" + events(app));
        System.out.println("\n" + String.join("\n", out) + "\n");
    }
}
