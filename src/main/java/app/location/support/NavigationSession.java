/*
 * Holds the per-activity state of a browser tab session that validates one fixed site origin,
 * requests a message channel and posts a ready greeting. It also builds view intents for external
 * navigation apps. NavigationCallback sets the flags here and calls requestChannelIfReady and
 * sendGreeting. All delayed work goes through one main-looper handler, so it can be cancelled
 * together. The flags act as a gate: a channel is requested only when the origin is validated,
 * the page has loaded and no request has yet succeeded.
 */
package app.location.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayDeque;

public final class NavigationSession {
  public final Activity activity;
  
  /**
   * Set only to the outcome of the last request, so a failed request lets a later callback try
   * again.
   */
  public boolean channelRequested;
  
  public final Handler handler;
  
  public boolean pageLoaded;
  
  /**
   * Written by the relationship validation callback; it stays false until validation succeeds.
   */
  public boolean originValidated;
  
  public final BoundedLinkedMap recentEvents;
  
  public CustomTabsSession session;

  /**
   * The session's NavigationCallback, and the work waiting on it; both are dropped on destroy.
   */
  public NavigationCallback callback;

  public final ArrayDeque<Runnable> pending = new ArrayDeque<>();
  
  /**
   * The only origin validated and used as the channel target; callbacks compare incoming URIs
   * against it. It is the web app's origin, the page that the session's tab shows.
   */
  public static final Uri SITE_ORIGIN = Uri.parse("https://app.example");

  /**
   * The web app's origin, which the voice entry and the location hand-off open.
   */
  public static final Uri APP_ORIGIN = SITE_ORIGIN;
  
  // Asks for a message channel once the origin is validated and the page has loaded.
  public static void requestChannelIfReady(NavigationSession navigationSession) {
    if (!navigationSession.destroyed) {
      CustomTabsSession tabsSession = navigationSession.session;
      // All four conditions must hold, so whichever of validation or the page load comes last
      // triggers the request.
      if (tabsSession != null && navigationSession.originValidated && navigationSession.pageLoaded && !navigationSession.channelRequested) {
        // The session adds the target origin and its id to the extras; a failed call is false.
        navigationSession.channelRequested = tabsSession.requestPostMessageChannel(SITE_ORIGIN, SITE_ORIGIN, new Bundle());
        Log.i("TrailpointNavigation", "channel_requested=" + navigationSession.channelRequested);
      } 
    } 
  }
  
  public static Intent buildNavigationIntent(String navigator, String directions) {
    String packageName;
    // Directions longer than 8192 characters are refused before parsing. Beyond https, the URL
    // must carry no user info, no explicit port and no fragment. Even :443 is rejected, since
    // getPort then returns 443 rather than -1.
    if (directions != null && directions.length() <= 8192) {
      Uri uri = Uri.parse(directions);
      if ("https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null) {
        if ("google".equals(navigator) && "www.google.com".equals(uri.getHost()) && "/maps/dir/".equals(uri.getPath()) && "1".equals(uri.getQueryParameter("api")) && uri.getQueryParameter("destination") != null) {
          packageName = "com.google.android.apps.maps";
        } else if ("waze".equals(navigator) && "www.waze.com".equals(uri.getHost()) && "/ul".equals(uri.getPath()) && "yes".equals(uri.getQueryParameter("navigate")) && uri.getQueryParameter("ll") != null) {
          packageName = "com.waze";
        } else {
          throw new IllegalArgumentException("Unsupported navigator");
        } 
        return (new Intent("android.intent.action.VIEW", uri)).setPackage(packageName);
      } 
      throw new IllegalArgumentException("Invalid directions origin");
    } 
    throw new IllegalArgumentException("Invalid directions");
  }
  
  public final void sendGreeting() {
    if (!this.destroyed && !this.finished && this.pageLoaded) {
      // The post-increment allows at most 15 posts between counter resets. Each post is followed
      // by a GreetingRetry scheduled 1000 ms later on the handler.
      if (this.greetingAttempts++ < 15) {
        Log.i("TrailpointNavigation", "greeting_result=" + this.session.postMessage("{\"type\":\"worthstop.navigation.ready\",\"version\":1}", null));
        GreetingRetry retry = new GreetingRetry(2, this);
        this.handler.postDelayed(retry, 1000L);
      } 
    } 
  }
  
  public NavigationSession(Activity activity) {
    // A main-looper handler keeps posted work on the UI thread, whatever thread creates the
    // session.
    this.handler = new Handler(Looper.getMainLooper());
    this.recentEvents = new BoundedLinkedMap();
    this.activity = activity;
  }
  
  public boolean destroyed;
  
  public boolean finished;
  
  /**
   * Counts greetings sent since the last channel-ready callback reset it.
   */
  public int greetingAttempts;
  
  public boolean paused;
}
