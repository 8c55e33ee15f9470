/*
 * The voice deep link (VoiceEntryActivity) and the navigation bridge of its session
 * (NavigationCallback, NavigationSession, browser.DeferredCall, GreetingRetry): the web app opens in
 * a TWA with the session, whose page is validated, greeted and may open Google Maps or Waze.
 */
package app.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.customtabs.TrustedWebUtils;

import app.location.support.NavigationCallback;
import browser.BrowserStandInService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test drives VoiceEntryActivity and its session callback, reading what the browser service
 * saw from BrowserStandInService.log and what was started from the shadow application.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNavigationTest {
    /**
     * The UUID is in lowercase, the only form the voice link accepts.
     */
    static final String ID = "123e4567-e89b-12d3-a456-426614174000";
    static final String VOICE = "belreren://voice?wsVoiceResume=" + ID;
    /**
     * The first %s is the navigator and the second is the directions URL.
     */
    static final String OPEN = "{\"type\":\"worthstop.navigation.open\",\"navigator\":\"%s\",\"directions\":\"%s\"}";
    static final String MAPS = "https://www.google.com/maps/dir/?api=1&destination=1";
    static final String WAZE = String.format(OPEN, "waze", "https://www.waze.com/ul?ll=1,2&navigate=yes");
    static final String CHANNEL = "requestPostMessageChannel https://app.example";
    /**
     * The log is static and shared with the browser service, so tests clear it before counting.
     */
    final List<String> log = BrowserStandInService.log;

    /**
     * Passing a saved bundle to setup builds the activity as if restored; idling lets the browser
     * connection and any posted launch run.
     */
    private static ActivityController<VoiceEntryActivity> voice(String url, Bundle saved) {
        AppStart.installBrowser();
        ActivityController<VoiceEntryActivity> c = Robolectric.buildActivity(VoiceEntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        if (saved == null) c.setup(); else c.setup(saved);
        idle(0);
        return c;
    }

    // The session's callback of a voice entry whose page has not loaded yet.
    private NavigationCallback page() {
        // Takes the callback from the session of a fresh voice entry, then drains the launch
        // intent from the queue and clears the log, so later checks see only what the callback
        // does.
        NavigationCallback cb = voice(VOICE, null).get().session.callback;
        started();
        log.clear();
        return cb;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long count(String prefix) {
        // Counts entries that start with the prefix, so "postMessage" alone counts every message
        // sent.
        return log.stream().filter(e -> e.startsWith(prefix)).count();
    }

    private static Intent started() { // the last started comes first
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void voiceLinkOpensWebAppWithItsSessionUntilDestroyed() {
        ActivityController<VoiceEntryActivity> c = voice(VOICE, null);
        Intent opened = started();
        assertEquals(AppStart.BROWSER, opened.getPackage());
        // The voice parameters come after wsAndroidApp and before the size parameters.
        assertEquals("https://app.example/?wsAndroidApp=1&wsVoiceEntry=1&wsVoiceResume=" + ID
                + "&wsWidthDp=320&wsHeightDp=470", opened.getDataString());
        assertTrue(opened.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        // The token inside the launch intent is the session the browser service created last,
        // which ties the TWA to this activity's callback.
        assertEquals(BrowserStandInService.lastSession, CustomTabsSessionToken.getSessionTokenFromIntent(opened));
        NavigationCallback cb = c.get().session.callback;
        cb.onPostMessage(WAZE, null); // queued on the session's handler at destroy, and one after
        c.pause().stop().destroy();
        cb.onPostMessage(WAZE, null);
        idle(0);
        // Neither Waze message, the one posted before destroy or the one after, starts anything
        // once the activity is destroyed.
        assertNull(started());
        assertNull(c.get().session.callback);
        // Destroying also unbinds the browser service connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(c.get().connection));
    }

    @Test
    public void onlyALowercaseUuidOnTheVoiceHostOpens() {
        // Uppercase hex, an extra character after the UUID, a missing parameter and the location
        // host each make the activity finish without launching or talking to the browser.
        for (String url : new String[] {VOICE.replace("e89b", "E89B"), VOICE + "0", "belreren://voice",
                "belreren://location?wsVoiceResume=" + ID}) {
            assertTrue(url, voice(url, null).get().isFinishing());
            assertNull(url, started());
            assertTrue(log.isEmpty());
        }
    }

    @Test
    public void recreatedAfterOpeningFinishesWithoutOpeningAgain() {
        ActivityController<VoiceEntryActivity> c = voice(VOICE, null);
        started();
        // The state saved after opening carries the opened flag, so the recreated instance
        // finishes.
        c.recreate();
        idle(0);
        assertTrue(c.get().isFinishing());
        assertNull(started());
        Bundle notOpened = new Bundle(); // saved before the browser connected
        notOpened.putBoolean("opened", false);
        // With opened saved as false, the restored activity still opens the web app.
        assertFalse(voice(VOICE, notOpened).get().isFinishing());
        assertEquals(AppStart.BROWSER, started().getPackage());
    }

    @Test
    public void voicePageIsGreetedUntilItAsksForGoogleMaps() throws Exception {
        AppStart start = new AppStart();
        AppStart.installBrowser();
        start.open(new Intent(Intent.ACTION_VIEW, Uri.parse(VOICE)));
        // 2500 ms covers greetings at 0, 1 and 2 s, sent after the origin was validated and the
        // message channel requested.
        start.run(2500);
        assertTrue(log.contains("validateRelationship 1 https://app.example validated=true"));
        assertTrue(log.contains(CHANNEL));
        assertEquals(3, count("postMessage {\"type\":\"worthstop.navigation.ready\",\"version\":1}"));
        BrowserStandInService.sendPageMessage(String.format(OPEN, "google", MAPS));
        start.run(5000);
        // Once the page asks for Google Maps no further greeting is sent, so the count stays at 3
        // after another 5 s.
        assertEquals(3, count("postMessage"));
        // The directions are started as a VIEW intent aimed at the Maps package.
        assertTrue(start.out.contains("started android.intent.action.VIEW " + MAPS + " package=com.google.android.apps.maps "));
    }

    @Test
    public void channelWaitsForValidatedOriginAndLoadedPageInEitherOrder() {
        NavigationCallback cb = page();
        cb.onNavigationEvent(2, null); // loaded first: asks the browser, whose answer is queued
        assertEquals(1, count("validateRelationship 1 https://app.example"));
        Uri site = Uri.parse("https://app.example");
        // A rejected validation, a result for relation 2 and a result for another origin are all
        // ignored, so no channel is requested yet.
        cb.onRelationshipValidationResult(1, site, false, null);
        cb.onRelationshipValidationResult(2, site, true, null);
        cb.onRelationshipValidationResult(1, Uri.parse("https://other.example"), true, null);
        assertEquals(0, count(CHANNEL));
        // Idling delivers the browser's queued answer for the app origin, which requests the
        // channel.
        idle(0);
        assertEquals(1, count(CHANNEL));
        cb.onNavigationEvent(1, null); // next page, origin already validated
        log.clear();
        cb.onNavigationEvent(2, null);
        // The origin stays validated across pages, so the next loaded page requests the channel
        // straight away and nothing else is logged.
        assertEquals(List.of(CHANNEL), log);
    }

    @Test
    public void refusedDirectionsStartNothingAndAreLogged() {
        NavigationCallback cb = page();
        // Refused in turn are plain http, user info, an explicit port, a fragment, another host,
        // another path, and a URL longer than 8192 characters; an unknown navigator is refused as
        // well.
        String[] refused = {MAPS.replace("https", "http"), MAPS.replace("//", "//u@"), MAPS.replace(".com", ".com:443"),
                MAPS + "#f", MAPS.replace("www", "maps"), MAPS.replace("dir", "place"), MAPS + "0".repeat(8200)};
        for (String directions : refused) cb.onPostMessage(String.format(OPEN, "google", directions), null);
        cb.onPostMessage(String.format(OPEN, "apple", MAPS), null);
        idle(0);
        assertNull(started());
        // Each refusal is logged once under the navigation tag, one line per message.
        assertEquals(refused.length + 1, ShadowLog.getLogsForTag("TrailpointNavigation").stream()
                .filter(l -> l.msg.startsWith("navigation_refused")).count());
        // Padding the URL to exactly 8192 characters is still accepted.
        cb.onPostMessage(String.format(OPEN, "google", MAPS + "0".repeat(8192 - MAPS.length())), null);
        cb.onPostMessage(WAZE, null);
        idle(0);
        // Started intents come back newest first: Waze first, then the 8192-character Maps URL.
        assertEquals("com.waze", started().getPackage());
        assertEquals(8192, started().getDataString().length());
    }

    @Test
    public void atMostFifteenGreetingsAndANewPageDropsThePendingOne() {
        NavigationCallback cb = page();
        cb.onNavigationEvent(2, null);
        // 30 s of greetings stop at 15 for one page.
        idle(30_000);
        assertEquals(15, count("postMessage"));
        log.clear();
        cb.onNavigationEvent(1, null); // a new page: new channel, full set of greetings
        cb.onNavigationEvent(2, null);
        idle(1500); // greetings at 0 and 1 s, the next one due at 2 s
        cb.onNavigationEvent(1, null);
        cb.onNavigationEvent(2, null);
        idle(3800); // only the new page's, at 1.5, 2.5, 3.5 and 4.5 s
        // Two greetings from the dropped page plus four from the new one give 6.
        assertEquals(6, count("postMessage"));
    }
}
