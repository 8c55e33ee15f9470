/*
 * belreren://location (LocationPermissionActivity): the fix handed to the web app, the permission
 * prompt and settings dialogs, the cached-fix, better-fix and 25 s fallback rules, the expiry.
 */
package app.belreren;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static app.belreren.LocationPermissionActivity.isBetterLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.location.support.DelayedInitTask;
import app.location.support.ParcelHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionActivityTest {
    private static final Intent LOCATION = new Intent(Intent.ACTION_VIEW, Uri.parse("belreren://location"));
    private final Application app = RuntimeEnvironment.getApplication();
    private long t0; // the elapsed realtime that fix ages and until() count from

    /**
     * Builds through setup, so any check the activity runs on create or resume has run before this
     * returns.
     */
    private static LocationPermissionActivity start() {
        return Robolectric.buildActivity(LocationPermissionActivity.class, LOCATION).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Creating an activity moves the clock a little, so waits count from t0.
    private void until(long ms) {
        // Idles only the gap still left: with t0 = 1000 ms and the clock at 1020 ms, until(650)
        // idles 630 ms and lands exactly 650 ms after t0.
        idle(t0 + ms - SystemClock.elapsedRealtime());
    }

    // A fix ageMs old at t0 by elapsed realtime; the wall clock says it is new.
    private Location fix(long ageMs, float accuracy) {
        Location fix = new Location("network");
        fix.setTime(System.currentTimeMillis());
        // The age comes only from elapsed-realtime nanoseconds: with t0 = 700000 ms and an age of
        // 600000 ms the value is 100000 ms, stored as 100000000000 ns. Because the wall time above
        // is current, any age rule has to read elapsed time.
        fix.setElapsedRealtimeNanos((t0 - ageMs) * 1_000_000);
        // An accuracy of 0 or less leaves the location without any accuracy, which the rules treat
        // as worst.
        if (accuracy > 0) fix.setAccuracy(accuracy);
        return fix;
    }

    private static void click(String title, int button) {
        // Checks the newest dialog's title before clicking, so a click cannot land on the wrong
        // dialog; idling afterwards runs whatever the button handler posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle(0);
    }

    // Checks the screen opened for a result and comes back from it.
    private static void back(LocationPermissionActivity a, String screen) {
        // Joins request code, action and data, for example "4203
        // android.settings.LOCATION_SOURCE_SETTINGS null" when the intent has no data.
        var opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen, opened.requestCode + " " + opened.intent.getAction() + " " + opened.intent.getData());
        // Result code 0 is RESULT_CANCELED with no data, so what the activity does next depends
        // only on the device state the test set before returning.
        shadowOf(a).receiveResult(opened.intent, 0, null);
    }

    @Test
    public void grantedDeviceFixOpensHandOffInBrowser() throws Exception {
        AppStart.installBrowser();
        AppStart.device(app, true, true);
        // AppStart runs the app's start path: open delivers the intent, run advances time, and out
        // collects what happened as text lines.
        AppStart start = new AppStart();
        start.open(LOCATION);
        start.run(100);
        // The location is reported only after 100 ms of running, so the hand-off is triggered by a
        // reported location.
        AppStart.reportFix(app, 47.37, 8.54, 12f);
        start.run(1000);
        String url = null;
        // Keeps the last "browser opens" line; its fourth space-separated word is the URL.
        for (String line : start.out) if (line.startsWith("browser opens")) url = line.split(" ")[3];
        assertTrue(url, url.matches("https://app\\.example/\\?wsLocationReturn=[0-9a-f-]{36}&wsAndroidApp=1"
                + "&wsWidthDp=\\d+&wsHeightDp=\\d+#wsNativeLocation=[\\w-]+"));
        // Splitting on "=" gives six parts, and the last is the wsNativeLocation value, URL-safe
        // Base64 of the JSON payload.
        JSONObject sent = new JSONObject(new String(Base64.decode(url.split("=")[5], Base64.URL_SAFE)));
        long at = app.getSharedPreferences("belreren_location_handoff", 0).getLong("location_time_ms", 0);
        // positionAt must equal the time stored in the hand-off preferences, and handoffAt is
        // copied from the payload itself, so the coordinates, the accuracy and the key order are
        // what is checked exactly.
        assertEquals("{\"v\":1,\"latitude\":47.37,\"longitude\":8.54,\"accuracy\":12,\"positionAt\":" + at
                + ",\"handoffAt\":" + sent.getLong("handoffAt") + "}", sent.toString());
        // The location activity finishes once the browser has been asked to open the hand-off.
        assertTrue(start.opened.get(0).isFinishing());
    }

    @Test
    public void permissionPromptAndItsResult() {
        AppStart.device(app, false, true);
        var a = start();
        var prompt = shadowOf(a).getLastRequestedPermission();
        assertEquals(4201, prompt.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, prompt.requestedPermissions);
        assertTrue(app.getSharedPreferences("belreren_location", 0).getBoolean("permission_requested", false));
        // -1 is PERMISSION_DENIED for both permissions, which makes the activity finish.
        a.onRequestPermissionsResult(4201, prompt.requestedPermissions, new int[] {-1, -1});
        assertTrue(a.isFinishing());
        // Asked before, but Android would still show the prompt: it is asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        a = start();
        assertEquals(4201, shadowOf(a).getLastRequestedPermission().requestCode);
        AppStart.device(app, true, true);
        // new int[2] holds two zeros, PERMISSION_GRANTED; the device was switched to granted
        // first, so the activity keeps running and starts acquiring a location.
        a.onRequestPermissionsResult(4201, prompt.requestedPermissions, new int[2]);
        assertFalse(a.isFinishing());
        assertTrue(AppStart.events(app).contains("acquisition_started"));
    }

    @Test
    public void settingsDialogsButtonsAndReturns() {
        AppStart.device(app, false, false);
        // Marking the permission as asked before, with no rationale flag set, makes the activity
        // show the settings dialog instead of the system prompt.
        app.getSharedPreferences("belreren_location", 0).edit().putBoolean("permission_requested", true).commit();
        String permission = "Enable location for BelreRen", services = "Turn on device location";
        String details = "4202 android.settings.APPLICATION_DETAILS_SETTINGS package:app.belreren";
        String location = "4203 android.settings.LOCATION_SOURCE_SETTINGS null";
        var a = start();
        click(permission, BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        a = start();
        click(permission, BUTTON_POSITIVE);
        // Returning from app details with the permission still off closes the activity.
        back(a, details);
        assertTrue(a.isFinishing());
        a = start();
        click(permission, BUTTON_POSITIVE);
        // Granting the permission before returning leads to the services dialog next, instead of
        // closing.
        AppStart.device(app, true, false);
        back(a, details);
        click(services, BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        a = start();
        click(services, BUTTON_POSITIVE);
        back(a, location);
        assertTrue(a.isFinishing());
        a = start();
        click(services, BUTTON_POSITIVE);
        // With permission and services both on, returning from location settings starts
        // acquisition and keeps the activity open.
        AppStart.device(app, true, true);
        back(a, location);
        assertFalse(a.isFinishing());
        assertTrue(AppStart.events(app).contains("acquisition_started"));
        // A result for request code 1, which matches neither settings screen, makes the activity
        // finish.
        a.onActivityResult(1, 0, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void betterLocationAndCachedAgeRules() {
        // Moves elapsed realtime past 700000 ms so that t0 minus ages up to 600001 ms stays
        // positive.
        idle(700_000);
        t0 = SystemClock.elapsedRealtime();
        // Ages of 9999 and 40000 ms are 30001 ms apart, and a location newer by more than 30000 ms
        // wins even with accuracy 99 against 1.
        assertTrue(isBetterLocation(fix(9_999, 99), fix(40_000, 1)));
        assertFalse(isBetterLocation(fix(40_000, 1), fix(9_999, 99)));
        for (int accuracy = 4; accuracy <= 6; accuracy++) {
            // At exactly 30000 ms apart, accuracy decides in either direction and only a strictly
            // smaller value wins: 4 beats 5, 5 ties and loses, and 6 loses.
            assertEquals(accuracy < 5, isBetterLocation(fix(10_000, accuracy), fix(40_000, 5)));
            assertEquals(accuracy < 5, isBetterLocation(fix(40_000, accuracy), fix(10_000, 5)));
        }
        assertFalse(isBetterLocation(fix(0, 0), fix(0, 5))); // no accuracy is the worst
        AppStart.device(app, true, true);
        // A cached location 600000 ms old is used at once and one 600001 ms old is ignored, so
        // start opens the browser only in the second pass.
        for (long age : new long[] {600_001, 600_000}) {
            t0 = SystemClock.elapsedRealtime();
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("network", fix(age, 10));
            var a = start();
            assertEquals(age == 600_000, shadowOf(app).getNextStartedActivity() != null);
            // When the cached location is used, the activity finishes 650 ms after t0 and not at
            // 649; when it is not used, the activity is still waiting at 650 ms.
            until(649);
            assertFalse(a.isFinishing());
            until(650);
            assertEquals(age == 600_000, a.isFinishing());
        }
    }

    @Test
    public void withoutFixIn25sFallbackUsesRecentBestOrNone() {
        AppStart.device(app, true, true);
        idle(700_000);
        // Age -1 leaves bestLocation unset. A location 575000 ms old at t0 is 600000 ms old when
        // the 25 s fallback fires, still within the limit, so the browser opens; at 575001 ms it
        // becomes 600001 ms and the activity finishes without opening anything.
        for (long age : new long[] {-1, 575_001, 575_000}) {
            t0 = SystemClock.elapsedRealtime();
            var a = start();
            // Set directly: the cached-fix scan only leaves fixes that are too old here.
            if (age >= 0) a.bestLocation = fix(age, 10);
            // The fallback fires exactly 25000 ms after t0 and not a millisecond earlier.
            until(24_999);
            assertFalse(a.isFinishing());
            until(25_000);
            assertTrue(a.isFinishing());
            assertEquals(age == 575_000, shadowOf(app).getNextStartedActivity() != null);
        }
    }

    @Test
    public void handOffExpiresTwoMinutesAfterTheFix() {
        AppStart.device(app, true, true);
        t0 = SystemClock.elapsedRealtime();
        // A brand-new cached location makes start hand it off at once and write the hand-off
        // preferences.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("network", fix(0, 10));
        start();
        SharedPreferences stored = app.getSharedPreferences("belreren_location_handoff", 0);
        // Idling does not move the wall clock that the app reads, so the stamp is moved back.
        stored.edit().putLong("cached_at_wall_ms", System.currentTimeMillis() - 120_001).commit();
        // At 120000 ms the stored coordinates and the in-memory last location are still present;
        // at 120001 ms the scheduled check runs, finds the stamp older than 120000 ms and clears
        // both.
        until(120_000);
        assertTrue(stored.contains("latitude") && ParcelHelper.lastLocation != null);
        until(120_001);
        assertTrue(stored.getAll().isEmpty());
        assertNull(ParcelHelper.lastLocation);
        long now = System.currentTimeMillis();
        // Running DelayedInitTask directly applies the same check: a stamp 119000 ms old is kept,
        // one 60000 ms ahead of the wall clock is kept, and one 61000 ms ahead is cleared.
        for (long at : new long[] {now - 119_000, now + 60_000, now + 61_000}) {
            stored.edit().putLong("cached_at_wall_ms", at).commit();
            new DelayedInitTask(app, 0).run();
            assertEquals(at < now + 61_000, stored.contains("cached_at_wall_ms"));
        }
    }
}
