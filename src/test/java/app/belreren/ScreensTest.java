/* The diagnostics screen, the manage-data screen and the delayed profile write. */
package app.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.customtabs.TrustedWebUtils;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.location.support.CommonUtils;
import app.location.support.DelayedInitTask;
import app.location.support.NavigationCallback;
import browser.BrowserStandInService;
import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;
import manage.DataValidationHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test builds one screen or task under Robolectric and checks what it shows, copies, starts
 * or logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The report carries a generation-time line that differs between two builds, so comparisons
     * remove that line up to and including its newline.
     */
    static String undated(Object text) {
        return text.toString().replaceAll("Generated: .*\n", "");
    }

    @Test
    public void diagnosticsShowsCopiesSharesAndCloses() {
        LocationDiagnosticsActivity activity = Robolectric.buildActivity(LocationDiagnosticsActivity.class).setup().get();
        // On creation, the view shows the same report that buildDiagnosticsReport produces for
        // this activity.
        assertEquals(undated(CommonUtils.buildDiagnosticsReport(activity)), undated(activity.reportView.getText()));
        CommonUtils.appendDiagnosticEvent(activity, "new event");
        // Copy rebuilds the report, so an event appended after creation shows up in both the view
        // and the clipboard.
        activity.findViewById(R.id.copy).performClick();
        String report = activity.reportView.getText().toString();
        assertTrue(report.contains("new event"));
        // The clipboard text and the toast are joined into one string so that a single assertion
        // checks both.
        assertEquals(report + " Diagnostics copied", activity.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText() + " " + ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT holds a plain-text SEND intent carrying the
        // report.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/plain " + undated(report),
                chooser.getAction() + " " + send.getAction() + " " + send.getType() + " "
                        + undated(send.getStringExtra(Intent.EXTRA_TEXT)));
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageDataValidatesOriginThenOpensSiteSettings() {
        AppStart.installBrowser();
        ManageDataLauncherActivity activity = Robolectric.buildActivity(ManageDataLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The manage-data screen first validates the app origin through the browser service, and
        // only then starts the site-settings intent in the browser package.
        assertTrue(BrowserStandInService.log.contains("validateRelationship 1 https://app.example validated=true"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrustedWebUtils.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA + " https://app.example " + AppStart.BROWSER,
                settings.getAction() + " " + settings.getData() + " " + settings.getPackage());
        // The holder wraps an activity that was only built, never created; a false validation
        // result for it throws RuntimeException instead of opening anything.
        NavigationCallback failed = new NavigationCallback(new DataValidationHolder(
                Robolectric.buildActivity(ManageDataLauncherActivity.class).get()));
        assertThrows(RuntimeException.class, () -> failed.onRelationshipValidationResult(1, settings.getData(), false, null));
    }

    @Test
    public void profileIsWrittenAfterFiveToSixSeconds() throws Exception {
        // Running the task schedules the profile write on the main looper instead of writing at
        // once.
        new DelayedInitTask(new ProfileInstallerInitializer(), RuntimeEnvironment.getApplication()).run();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The delay is the next scheduled time minus the current uptime, for example 5400 ms, and
        // it must lie in [5000, 6000).
        long delay = mainLooper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("delay " + delay, delay >= 5000 && delay < 6000);
        mainLooper.idleFor(Duration.ofMillis(delay));
        String log = "";
        // Polls up to 200 times, 50 ms apart (about 10 s), because the result line can appear only
        // after idling has returned.
        for (int i = 0; i < 200 && !log.contains("msg='result "); i++, Thread.sleep(50)) {
            log = ShadowLog.getLogsForTag("ProfileInstaller").toString();
        }
        assertTrue(log, log.contains("msg='result "));
    }
}
