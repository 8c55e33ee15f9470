/*
 * Location delegation: DelegationService answers the browser's extra commands through
 * LocationDelegate, behind the Token check; the hand-off freshness and consumption rules.
 */
package app.belreren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import app.location.support.LocationDelegate;
import app.location.support.ParcelHelper;
import browser.BrowserStandInService;
import com.google.androidbrowserhelper.locationdelegation.PermissionRequestActivity;

import java.lang.reflect.Method;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    /**
     * Used only for command, which sends as the browser's uid.
     */
    private final AppStart start = new AppStart();

    /**
     * LauncherActivity's onCreate stores the browser's Token, so the commands that follow pass the
     * caller check. Clearing ParcelHelper.lastLocation removes any fix left by an earlier test.
     */
    private Application browserWithToken() {
        Application app = AppStart.installBrowser();
        AppStart.device(app, true, true);
        ParcelHelper.lastLocation = null;
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return app;
    }

    // Sends the command as the browser does; what the browser logged within 200 ms.
    private String send(String name) {
        // Cleared first, so the text returned holds only this command's entries.
        BrowserStandInService.log.clear();
        Bundle args = new Bundle();
        args.putBoolean("enableHighAccuracy", true);
        start.command(name, args);
        return run(200);
    }

    private String run(long ms) {
        // Even idleFor(0) runs what is already due, which is how fixes posted to the main looper
        // show up in run(0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return String.join("\n", BrowserStandInService.log);
    }

    @Test
    public void browserCommandsAreAnswered() {
        Application app = browserWithToken();
        String log = send("checkAndroidLocationPermission");
        assertTrue(log, log.contains("callback checkAndroidLocationPermission Bundle[{locationPermissionResult=true}]")
                && log.endsWith("-> Bundle[{success=true}]"));
        log = send("startLocation");
        // No hand-off fix is held, so startLocation only answers success and sends no callback
        // until a fix arrives.
        assertTrue(log, log.endsWith("-> Bundle[{success=true}]") && !log.contains("callback"));
        AppStart.reportFix(app, 47.37, 8.54, 12f);
        log = run(0);
        assertTrue(log, log.contains("callback onNewLocationAvailable") && log.contains("latitude=47.37"));
        send("stopLocation");
        AppStart.reportFix(app, 47.38, 8.54, 12f);
        log = run(0);
        // After stopLocation, a new fix produces no callback, and the log still ends with
        // stopLocation's own reply.
        assertTrue(log, log.endsWith("-> Bundle[{success=true}]") && !log.contains("callback"));
    }

    // A fix at latitude 1 in memory, aged memoryAge ms (none if negative), and one at latitude 2.5
    // persisted as LocationPermissionActivity does, aged persistedAge ms.
    private SharedPreferences handOff(long memoryAge, long persistedAge) {
        ParcelHelper.lastLocation = null;
        if (memoryAge >= 0) {
            ParcelHelper.lastLocation = new Location("gps");
            ParcelHelper.lastLocation.setLatitude(1);
            // The memory fix is aged on the elapsed-realtime clock, and the persisted one on the
            // wall clock.
            ParcelHelper.lastLocationElapsedMs = SystemClock.elapsedRealtime() - memoryAge;
        }
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("belreren_location_handoff", 0);
        // Doubles are stored as raw long bits and the accuracy float as raw int bits, so values
        // round-trip exactly through preferences.
        prefs.edit().putLong("cached_at_wall_ms", System.currentTimeMillis() - persistedAge)
                .putLong("latitude", Double.doubleToRawLongBits(2.5)).putLong("longitude", Double.doubleToRawLongBits(8.5))
                .putLong("location_time_ms", 1234).putBoolean("has_accuracy", true)
                .putInt("accuracy", Float.floatToRawIntBits(7.5f)).putBoolean("has_speed", false).commit();
        return prefs;
    }

    @Test
    public void handOffIsServedOnlyWhileFreshAndConsumed() {
        browserWithToken();
        // A memory fix exactly 120 000 ms old is still served (latitude=1.0), and the persisted
        // entries are cleared anyway.
        SharedPreferences prefs = handOff(120_000, 30_000);
        String log = send("startLocation");
        assertTrue(log, log.contains("latitude=1.0") && prefs.getAll().isEmpty());
        // There is no speed key because has_speed is false, while accuracy=7.5 comes from
        // has_accuracy.
        String persisted = "onNewLocationAvailable Bundle[{accuracy=7.5, latitude=2.5, timeStamp=1234, longitude=8.5}]";
        // One millisecond past two minutes, the memory fix is passed over and the 30 s old
        // persisted fix is served instead.
        handOff(120_001, 30_000);
        log = send("startLocation");
        assertTrue(log, log.contains(persisted) && prefs.getAll().isEmpty());
        // Consumed into memory, where it expires two minutes after it was cached.
        run(89_000);
        assertTrue(send("startLocation").contains(persisted));
        run(2_000);
        assertFalse(send("startLocation").contains("callback"));
        // 121 000 ms is too old. -61 000 puts cached_at 61 s in the future on the wall clock, and
        // it is refused as well. In both cases the entries are still removed.
        for (long stale : new long[] {121_000, -61_000}) {
            handOff(-1, stale);
            log = send("startLocation");
            assertTrue(log, log.endsWith("-> Bundle[{success=true}]") && !log.contains("callback") && prefs.getAll().isEmpty());
        }
    }

    @Test
    public void permissionRequestScreenReportsItsOutcomeToTheBrowser() throws Exception {
        Application app = AppStart.installBrowser();
        // fromBinder is reached by reflection to wrap the browser's callback binder as a
        // TrustedWebActivityCallbackRemote.
        Method fromBinder = TrustedWebActivityCallbackRemote.class.getDeclaredMethod("fromBinder", IBinder.class);
        fromBinder.setAccessible(true);
        LocationDelegate delegate = new LocationDelegate();
        // With no callback to answer through, the fallback returns success=false.
        assertFalse(delegate.runFallback(app, "checkAndroidLocationPermission", null, null).getBoolean("success"));
        assertTrue(delegate.runFallback(app, "checkAndroidLocationPermission", null,
                (TrustedWebActivityCallbackRemote) fromBinder.invoke(null, BrowserStandInService.callback.asBinder()))
                .getBoolean("success"));
        // The intent that the fallback started with a callback is built into the permission
        // screen.
        Intent request = shadowOf(app).getNextStartedActivity();
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // Results {-1, 0} are one permission denied and one granted. A single grant is enough for
        // locationPermissionResult=true, and the screen then finishes.
        screen.onRequestPermissionsResult(0, PermissionRequestActivity.LOCATION_PERMISSIONS, new int[] {-1, 0});
        assertTrue(run(0), run(0).contains("callback checkAndroidLocationPermission Bundle[{locationPermissionResult=true}]")
                && screen.isFinishing());
    }

    @Test
    public void callerWithoutStoredTokenIsRefused() {
        Application app = AppStart.installBrowser();
        // No Token has been stored yet, so the call fails with a SecurityException before any
        // callback.
        String log = send("checkAndroidLocationPermission");
        assertTrue(log, log.contains("failed java.lang.SecurityException") && !log.contains("callback"));
        DelegationService.tokenStore(app).store(Token.create(AppStart.BROWSER, app.getPackageManager()));
        // Once the Token is stored, the caller passes the check, and an unknown command gets
        // success=false instead of failing.
        log = send("unknownCommand");
        assertTrue(log, log.endsWith("-> Bundle[{success=false}]"));
    }
}
