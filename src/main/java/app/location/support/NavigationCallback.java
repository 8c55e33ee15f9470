/*
 * Receives browser tab callbacks and routes them by type. Type 0 drives a NavigationSession
 * through origin validation, channel request and greeting, while type 1 only passes an origin
 * validation result to a DataValidationHolder. For type 0, the page load and a successful
 * validation can arrive in either order. Both end in requestChannelIfReady, which proceeds only
 * once both have happened, and the channel-ready callback then starts the greetings. Callbacks
 * that do not apply to a type return without effect.
 */
package app.location.support;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.androidbrowserhelper.trusted.ManageDataLauncherActivity;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;

import browser.DeferredCall;
import manage.DataValidationHolder;

public final class NavigationCallback extends CustomTabsCallback {
  public final int type;
  
  public final Object target;
  
  @Override
  public void onPostMessage(String str, Bundle extras) {
    switch (this.type) {
      // Work is posted to the session's main-looper handler, so a later navigation event 1, which
      // clears that handler, also discards anything still pending from here.
      case 0:
        ((NavigationSession)this.target).handler.post(new DeferredCall(this, str, 1));
        return;
      default:
        return;
    } 
  }
  
  @Override
  public void onMessageChannelReady(Bundle extras) {
    switch (this.type) {
      case 0:
        Log.i("TrailpointNavigation", "channel_ready");
        NavigationSession navigationSession = (NavigationSession)this.target;
        if (navigationSession.originValidated && !navigationSession.destroyed) {
          // Resetting the counter gives each new channel the full set of greeting attempts.
          navigationSession.greetingAttempts = 0;
          navigationSession.sendGreeting();
        } 
        return;
      default:
        return;
    } 
  }
  
  @Override
  public void onNavigationEvent(int event, Bundle bundle) {
    switch (this.type) {
      case 0:
        NavigationSession navigationSession = (NavigationSession)this.target;
        Log.i("TrailpointNavigation", "navigation_event=" + event);
        boolean requested = false;
        // A navigation start resets the per-page flags and cancels every pending handler task,
        // including anything sendGreeting scheduled, so the next page starts clean.
        if (event == NAVIGATION_STARTED) {
          navigationSession.pageLoaded = false;
          navigationSession.finished = false;
          navigationSession.channelRequested = false;
          navigationSession.handler.removeCallbacksAndMessages(null);
        } 
        if (event == NAVIGATION_FINISHED) {
          navigationSession.pageLoaded = true;
          // While unvalidated, this event only asks for validation and does not request a channel;
          // the channel request follows from onRelationshipValidationResult. A RemoteException
          // leaves requested false, and that result is only logged.
          if (!navigationSession.originValidated && navigationSession.session != null) {
            requested = navigationSession.session.validateRelationship(
                CustomTabsService.RELATION_USE_AS_ORIGIN, NavigationSession.SITE_ORIGIN, null);
            Log.i("TrailpointNavigation", "validate_requested=" + requested);
          } else {
            NavigationSession.requestChannelIfReady(navigationSession);
          } 
        } 
        return;
      default:
        return;
    } 
  }
  
  @Override
  public final void onRelationshipValidationResult(int relation, Uri uri, boolean validated, Bundle bundle) {
    switch (this.type) {
      case 0:
        // Only RELATION_USE_AS_ORIGIN results for the site origin are accepted, so results for
        // other origins cannot change originValidated.
        if (relation == CustomTabsService.RELATION_USE_AS_ORIGIN && NavigationSession.SITE_ORIGIN.equals(uri)) {
          Log.i("TrailpointNavigation", "origin_validated=" + validated);
          NavigationSession navigationSession = (NavigationSession)this.target;
          navigationSession.originValidated = validated;
          NavigationSession.requestChannelIfReady(navigationSession);
        } 
        return;
      default:
        DataValidationHolder dataValidationHolder = (DataValidationHolder)this.target;
        ManageDataLauncherActivity manageDataLauncherActivity = dataValidationHolder.activity;
        if (!manageDataLauncherActivity.isFinishing()) {
          // A failed validation throws unless the activity is already finishing.
          if (!validated)
            throw new RuntimeException("Failed to validate origin " + uri); 
          ManageDataLauncherActivity.launchSiteSettings(manageDataLauncherActivity, dataValidationHolder.session);
        } 
        return;
    } 
  }
  
  public NavigationCallback(NavigationSession navigationSession, CustomTabsCallback callback) {
    this.type = 0;
    this.target = navigationSession;
  }
  
  public NavigationCallback(DataValidationHolder dataValidationHolder) {
    this.type = 1;
    this.target = dataValidationHolder;
  }
}
