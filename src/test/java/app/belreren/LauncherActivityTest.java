/*
 * The launcher: the web app opens in a Trusted Web Activity through the browser, and the
 * browser's Token is stored for DelegationService.
 */
package app.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric drives LauncherActivity in the JVM, and each test reads which activity the launcher
 * asked the system to start from the shadow application's queue of started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Runs create, start and resume, then idles the main looper so anything the launcher posted
     * runs before the queue is read; returns null when nothing was started.
     */
    private Intent launch(Intent intent) throws Exception {
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherIconOpensWebAppAndStoresBrowserToken() throws Exception {
        Application app = AppStart.installBrowser();
        Intent opened = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppStart.BROWSER, opened.getPackage());
        // The width and height parameters are 320 and 470 dp, Robolectric's default screen size,
        // so the start URL carries the display size of the device.
        assertEquals("https://app.example/?wsAndroidApp=1&wsWidthDp=320&wsHeightDp=470", opened.getDataString());
        assertTrue(opened.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        // Loading the stored token and matching it against the browser package proves the launch
        // saved it for DelegationService.
        assertTrue(DelegationService.tokenStore(app).load().matches(AppStart.BROWSER, app.getPackageManager()));
    }

    @Test
    public void onlyHandOffUrlsOnTheAppOriginOpenAsGiven() throws Exception {
        AppStart.installBrowser();
        String handOff = "https://app.example/?wsLocationReturn=1&wsAndroidApp=1#wsNativeLocation=e30";
        assertEquals(handOff, launch(new Intent(Intent.ACTION_VIEW, Uri.parse(handOff))).getDataString());
        // A plain http URL and a URL on another host both fall back to the default start URL; only
        // an https URL on the app origin passes through unchanged.
        for (String other : new String[] {"http://app.example/?a=1", "https://other.example/?a=1"}) {
            assertEquals("https://app.example/?wsAndroidApp=1&wsWidthDp=320&wsHeightDp=470",
                    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(other))).getDataString());
        }
    }

    @Test
    public void recreatedAfterOpeningFinishesWithoutOpeningAgain() throws Exception {
        AppStart.installBrowser();
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppStart.BROWSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
        c.pause().stop().recreate(); // turned while the web app shows, then Back
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated instance must finish on its own; the first start was already taken from
        // the queue above, so the null that follows means there was no second launch.
        assertTrue(c.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutBrowserItFinishes() {
        // No browser is installed here, so setup alone decides: the activity finishes without
        // starting anything, and no looper idling is needed.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
