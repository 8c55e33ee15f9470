/* The jobs: the diagnostics screen, the manage-data screen and the delayed profile write. */
package app.belreren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.profileinstaller.ProfileInstallerInitializer;
import app.location.support.*;
import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  static String undated(Object r) {
    return r.toString().replaceAll("Generated: .*\n", "");
  }

  @Test
  public void diagnosticsShowsCopiesSharesAndCloses() {
    var a = Robolectric.buildActivity(LocationDiagnosticsActivity.class).setup().get();
    assertEquals(undated(CommonUtils.buildDiagnosticsReport(a)), undated(a.reportView.getText()));
    CommonUtils.appendDiagnosticEvent(a, "new event");
    a.findViewById(R.id.copy).performClick();
    var report = a.reportView.getText().toString();
    assertTrue(report.contains("new event"));
    assertEquals(report + " Diagnostics copied",
        a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText() + " " + ShadowToast.getTextOfLatestToast());
    a.findViewById(R.id.share).performClick();
    var chooser = shadowOf(a).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/plain " + undated(report),
        chooser.getAction() + " " + send.getAction() + " " + send.getType() + " " + undated(send.getStringExtra(Intent.EXTRA_TEXT)));
    a.findViewById(R.id.close).performClick();
    assertTrue(a.isFinishing());
  }

  @Test
  public void manageDataValidatesOriginThenOpensSiteSettings() {
    AppStart.installBrowser();
    var a = Robolectric.buildActivity(ManageDataLauncherActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(browser.BrowserStandInService.log.contains("validateRelationship 1 https://app.example validated=true"));
    var settings = shadowOf(a).getNextStartedActivity();
    assertEquals(TrustedWebUtils.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA + " https://app.example " + AppStart.BROWSER,
        settings.getAction() + " " + settings.getData() + " " + settings.getPackage());
    var failed = new NavigationCallback(new manage.DataValidationHolder(
        Robolectric.buildActivity(ManageDataLauncherActivity.class).get()));
    assertThrows(RuntimeException.class, () -> failed.onRelationshipValidationResult(1, settings.getData(), false, null));
  }

  @Test
  public void profileIsWrittenAfterFiveToSixSeconds() throws Exception {
    new DelayedInitTask(new ProfileInstallerInitializer(), RuntimeEnvironment.getApplication()).run();
    var main = shadowOf(Looper.getMainLooper());
    long delay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    assertTrue("delay " + delay, delay >= 5000 && delay < 6000);
    main.idleFor(Duration.ofMillis(delay));
    var log = "";
    for (int i = 0; i < 200 && !log.contains("msg='result "); i++, Thread.sleep(50)) {
      log = ShadowLog.getLogsForTag("ProfileInstaller").toString();
    }
    assertTrue(log, log.contains("msg='result "));
  }
}
