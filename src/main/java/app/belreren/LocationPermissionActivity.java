/*
 * Obtains one foreground location fix and hands it back to the web app. onCreate checks the
 * location permission: it either requests it, or offers app settings when the prompt can no longer
 * appear. checkLocationServices then requires device location to be on before startAcquisition
 * runs. Acquisition uses a recent cached platform fix if there is one. Otherwise it starts fused
 * calls and one-shot platform requests side by side and posts a fallback runnable. The first call
 * to completeAcquisition wins, because `finished` makes later calls no-ops. That method stores the
 * fix, launches LauncherActivity with the fix in the URL fragment, and posts the closing step
 * after a short hold.
 */
package app.belreren;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import holder.LocationRequestHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.WorkSource;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.location.support.CommonUtils;
import app.location.support.DelayedInitTask;
import app.location.support.FusedLocationCallbacks;
import app.location.support.LocationDialogClickListener;
import app.location.support.LocationFallbackRunnable;
import app.location.support.ParcelHelper;
import app.location.support.PlatformCurrentLocationListener;
import app.location.support.PlatformLegacyLocationListener;

import api.ApiCall;

import handlers.HandlerExecutor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import fused.FusedClient;
import fused.LocationFeatures;

import options.ClientOptions;
import options.DefaultSettings;

import request.LocationRequestSettings;
import request.LocationRequestValidator;

import results.LoggingResultListener;

import tasks.PendingTask;

public class LocationPermissionActivity extends Activity {
    /**
     * Request codes. PERMISSION_REQUEST_CODE filters onRequestPermissionsResult. The other two
     * select branches in onActivityResult, where any other code finishes the activity.
     */
    private static final int PERMISSION_REQUEST_CODE = 4201;
    public static final int APP_SETTINGS_REQUEST_CODE = 4202;
    public static final int SERVICES_REQUEST_CODE = 4203;
    private static final String PREFS_NAME = "belreren_location";
    /**
     * Set just before the system prompt is requested, so a later launch can tell "never asked"
     * apart from "asked and now suppressed".
     */
    private static final String PERMISSION_REQUESTED_KEY = "permission_requested";

    /**
     * Ten minutes, 600,000 ms. A cached fix no older than this ends acquisition without any live
     * request.
     */
    public static final long MAX_CACHED_LOCATION_AGE_MS = 10 * 60 * 1000L;
    private static final long ACQUISITION_TIMEOUT_MS = 25_000L;
    /**
     * Minimum time from onCreate to the closing step. If completion happens 200 ms after onCreate,
     * the runnable waits 450 ms; if it happens at 650 ms or later, it waits 0.
     */
    private static final long REVEAL_HOLD_MS = 650L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the CancellationSignal of each getCurrentLocation request on API 30 and up.
     */
    public final ArrayList<CancellationSignal> cancelSignals = new ArrayList<>();
    /**
     * Listeners from requestSingleUpdate below API 30, keyed by provider. A duplicate provider
     * would keep only the last listener for removal.
     */
    public final HashMap<String, LocationListener> listeners = new HashMap<>();

    public long permissionPromptStartedAt;
    /**
     * Set once, by completeAcquisition. It turns later startAcquisition and completeAcquisition
     * calls into no-ops and tells onDestroy whether cleanup has already run.
     */
    public boolean finished;
    /**
     * Best cached platform fix chosen by isBetterLocation; it stays null when no provider has a
     * cached fix.
     */
    public Location bestLocation;
    public FusedClient fusedClient;
    /**
     * Non-null while fused requests may be pending. cancelPendingRequests completes its nested
     * task and then clears it.
     */
    public LocationRequestHolder fusedSource;
    public LocationManager locationManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any prompt or dialog, so the reveal hold counts time spent in the
        // permission prompt and settings screens.
        permissionPromptStartedAt = SystemClock.elapsedRealtime();
        // Clears dimming and makes the background transparent, so only dialogs and system prompts
        // are visible over whatever is behind.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        CommonUtils.appendDiagnosticEvent(this,
                "permission_activity_created permission=" + LauncherActivity.hasLocationPermission(this)
                        + " services=" + LauncherActivity.isLocationEnabled(this));

        // Already granted: skip straight to acquisition.
        if (LauncherActivity.hasLocationPermission(this)) {
            CommonUtils.appendDiagnosticEvent(this, "permission_already_granted");
            // Goes through checkLocationServices rather than startAcquisition, so disabled
            // location services still produce the settings dialog.
            checkLocationServices();
            return;
        }

        // Once the permission was requested and no rationale can be shown,
        // the system prompt is no longer available, so offer app settings.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean requestedBefore = prefs.getBoolean(PERMISSION_REQUESTED_KEY, false);
        // On first launch requestedBefore is false, so the prompt is always requested at least
        // once. A rationale for either permission means the prompt can still be shown.
        boolean hasDeniedPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION);
        if (requestedBefore && !hasDeniedPermission) {
            CommonUtils.appendDiagnosticEvent(this, "permission_prompt_unavailable opening_app_settings_dialog");
            // Non-cancelable, so the user must choose a button. The two buttons pass the distinct
            // codes 2 and 3 to LocationDialogClickListener.
            new AlertDialog.Builder(this)
                    .setTitle("Enable location for BelreRen")
                    .setMessage("Android is no longer showing the permission prompt. "
                            + "Open BelreRen permissions and choose Allow while using the app.")
                    .setCancelable(false)
                    .setPositiveButton("Open app settings", new LocationDialogClickListener(this, 2))
                    .setNegativeButton("Not now", new LocationDialogClickListener(this, 3))
                    .show();
            return;
        }

        CommonUtils.appendDiagnosticEvent(this, "permission_prompt_requested");
        // apply() writes asynchronously. The in-memory value is already true, so an immediate
        // relaunch still sees the prompt as requested.
        prefs.edit().putBoolean(PERMISSION_REQUESTED_KEY, true).apply();
        ActivityCompat.requestPermissions(this,
                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                PERMISSION_REQUEST_CODE);
    }

    public final void checkLocationServices() {
        if (LauncherActivity.isLocationEnabled(this)) {
            CommonUtils.appendDiagnosticEvent(this, "location_services_enabled=true");
            startAcquisition();
            return;
        }
        CommonUtils.appendDiagnosticEvent(this, "location_services_enabled=false");
        // Same dialog pattern as the permission dialog, with codes 0 and 1 for the two buttons.
        new AlertDialog.Builder(this)
                .setTitle("Turn on device location")
                .setMessage("The BelreRen permission is enabled, but Android Location Services are off.")
                .setCancelable(false)
                .setPositiveButton("Open location settings", new LocationDialogClickListener(this, 0))
                .setNegativeButton("Not now", new LocationDialogClickListener(this, 1))
                .show();
    }

    public final void startAcquisition() {
        // Guards against a second start after completion, for example from onActivityResult
        // arriving late.
        if (finished) return;
        Log.i("BelreRenLocation", "Starting foreground location acquisition");
        CommonUtils.appendDiagnosticEvent(this, "foreground_acquisition_started");

        LocationManager manager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        // Even with no manager, completeAcquisition(null) still schedules the closing runnable, so
        // the activity follows the same exit path as a timeout.
        if (manager == null) {
            CommonUtils.appendDiagnosticEvent(this, "location_manager unavailable");
            completeAcquisition(null);
            return;
        }
        locationManager = manager;
        List<String> enabledProviders;
        try {
            // Only enabled providers are returned. A failure here ends acquisition without a fix,
            // and no fused or platform request is made.
            enabledProviders = manager.getProviders(true);
        } catch (RuntimeException e) {
            Log.w("BelreRenLocation", "Unable to enumerate platform location providers", e);
            CommonUtils.appendDiagnosticEvent(this,
                    "provider_enumeration_failed error=" + e.getClass().getSimpleName());
            completeAcquisition(null);
            return;
        }
        Log.i("BelreRenLocation", "Enabled platform providers: " + enabledProviders);
        CommonUtils.appendDiagnosticEvent(this, "enabled_providers=" + enabledProviders);

        // Use a recent cached platform fix right away when one is available.
        for (String provider : enabledProviders) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            try {
                Location cached = manager.getLastKnownLocation(provider);
                // isBetterLocation rejects null, so a provider with no cached fix never replaces
                // bestLocation. Any exception from one provider is ignored and the loop moves on
                // to the next.
                if (isBetterLocation(cached, bestLocation)) bestLocation = cached;
                if (cached != null) {
                    CommonUtils.appendDiagnosticEvent(this,
                            "platform_cached provider=" + provider
                                    + " age_ms=" + locationAgeMs(cached)
                                    + " accuracy_m=" + (cached.hasAccuracy() ? cached.getAccuracy() : -1f));
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Example: a best fix 5 minutes old completes at once. One 12 minutes old falls through to
        // live requests.
        if (bestLocation != null
                && locationAgeMs(bestLocation) <= MAX_CACHED_LOCATION_AGE_MS) {
            Log.i("BelreRenLocation", "Using fresh platform cached location");
            CommonUtils.appendDiagnosticEvent(this, "foreground_source=platform_cache");
            completeAcquisition(bestLocation);
            return;
        }

        // Start the fused provider in parallel; the platform requests below
        // carry the timeout.
        try {
            // Any RuntimeException while setting up fused calls is caught below, so the platform
            // requests and the fallback timer still start.
            fusedClient = new FusedClient(this, this, FusedClient.API, ClientOptions.empty, DefaultSettings.settings);
            fusedSource = new LocationRequestHolder(17);

            ApiCall availabilityCall = ApiCall.builder();
            availabilityCall.feature = LocationFeatures.CURRENT_LOCATION;
            availabilityCall.methodKey = 2416;
            // Two one-shot fused calls run here: location availability, then last location. Each
            // gets success and failure callbacks bound to this activity with their own codes.
            PendingTask availabilityTask = fusedClient.execute(0, availabilityCall.build());
            availabilityTask.addOnSuccessListener(this, new LoggingResultListener(3));
            availabilityTask.addOnSuccessListener(this, new FusedLocationCallbacks(this, 4));
            availabilityTask.addOnFailureListener(this, new FusedLocationCallbacks(this, 5));

            ApiCall lastLocationCall = ApiCall.builder();
            lastLocationCall.feature = LocationFeatures.LAST_LOCATION;
            lastLocationCall.methodKey = 2414;
            PendingTask lastTask = fusedClient.execute(0, lastLocationCall.build());
            lastTask.addOnSuccessListener(this, new FusedLocationCallbacks(this, 0));
            lastTask.addOnFailureListener(this, new FusedLocationCallbacks(this, 1));

            // The priority is validated before the request is built, so an invalid value throws
            // into the catch below instead of reaching requestUpdates.
            LocationRequestValidator.validatePriority(100);
            LocationRequestSettings finiteFusedRequest = new LocationRequestSettings(
                    600_000L, 0, 100, 20_000L, false, 0, new WorkSource(null), null);
            PendingTask updatesTask = fusedClient.requestUpdates(finiteFusedRequest,
                    (LocationRequestHolder) fusedSource.inner);
            updatesTask.addOnSuccessListener(this, new FusedLocationCallbacks(this, 2));
            updatesTask.addOnFailureListener(this, new FusedLocationCallbacks(this, 3));
        } catch (RuntimeException e) {
            Log.w("BelreRenLocation", "Unable to start fused location provider", e);
            CommonUtils.appendDiagnosticEvent(this,
                    "fused_start_failed error=" + e.getClass().getSimpleName()
                            + " message=" + e.getMessage());
        }

        // Request a single platform fix per provider; pending requests are
        // cancelled or removed when acquisition ends.
        ArrayList<String> providersToRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && enabledProviders.contains(LocationManager.FUSED_PROVIDER)) {
            providersToRequest.add(LocationManager.FUSED_PROVIDER);
        }
        if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            providersToRequest.add(LocationManager.NETWORK_PROVIDER);
        }
        if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
            providersToRequest.add(LocationManager.GPS_PROVIDER);
        }
        for (String provider : providersToRequest) {
            try {
                // Each API path records its own handle, a signal in cancelSignals or a listener in
                // listeners, so cancelPendingRequests can undo whichever kind was used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    CancellationSignal cancellationSignal = new CancellationSignal();
                    cancelSignals.add(cancellationSignal);
                    Executor executor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? ContextCompat.getMainExecutor(this)
                            : new HandlerExecutor(new Handler(getMainLooper()), 1);
                    manager.getCurrentLocation(provider, cancellationSignal, executor,
                            new PlatformCurrentLocationListener(this, provider));
                } else {
                    PlatformLegacyLocationListener listener =
                            new PlatformLegacyLocationListener(this, provider);
                    listeners.put(provider, listener);
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                CommonUtils.appendDiagnosticEvent(this,
                        "platform_request provider=" + provider
                                + " failed=" + e.getClass().getSimpleName());
            }
        }
        // Posted on `handler`. If a fix arrives first, completeAcquisition's
        // removeCallbacksAndMessages drops this runnable.
        handler.postDelayed(new LocationFallbackRunnable(this, 0), ACQUISITION_TIMEOUT_MS);
    }

    public final void completeAcquisition(Location location) {
        if (finished) return;
        finished = true;
        // The pending timeout is removed before requests are cancelled, so a late fallback cannot
        // act after completion.
        handler.removeCallbacksAndMessages(null);
        cancelPendingRequests();

        if (location != null) {
            Log.i("BelreRenLocation", "Location acquired provider=" + location.getProvider()
                    + " accuracy=" + (location.hasAccuracy() ? location.getAccuracy() : -1f));

            // Persist the fix so the handoff can be replayed.
            boolean cachedForNativeWeb;
            synchronized (ParcelHelper.class) {
                // Stores a copy, so later changes to the caller's Location don't alter the stored
                // fix. The elapsed-realtime stamp records when it was stored.
                ParcelHelper.lastLocation = new Location(location);
                ParcelHelper.lastLocationElapsedMs = SystemClock.elapsedRealtime();
                // clear() drops optional keys left by an earlier fix, such as altitude when the
                // new fix has none. Doubles are stored as raw long bits and floats as raw int
                // bits, because SharedPreferences has no double type; readers must convert them
                // back with longBitsToDouble and intBitsToFloat.
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences("belreren_location_handoff", MODE_PRIVATE)
                        .edit().clear()
                        .putLong("cached_at_wall_ms", System.currentTimeMillis())
                        .putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()))
                        .putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()))
                        .putLong("location_time_ms", location.getTime())
                        .putString("provider", location.getProvider())
                        .putBoolean("has_altitude", location.hasAltitude())
                        .putBoolean("has_accuracy", location.hasAccuracy())
                        .putBoolean("has_bearing", location.hasBearing())
                        .putBoolean("has_speed", location.hasSpeed());
                // Optional values are written only when their has_ flag is true, so a reader must
                // check the flag before reading the value.
                if (location.hasAltitude()) {
                    editor.putLong("altitude", Double.doubleToRawLongBits(location.getAltitude()));
                }
                if (location.hasAccuracy()) {
                    editor.putInt("accuracy", Float.floatToRawIntBits(location.getAccuracy()));
                }
                if (location.hasBearing()) {
                    editor.putInt("bearing", Float.floatToRawIntBits(location.getBearing()));
                }
                if (location.hasSpeed()) {
                    editor.putInt("speed", Float.floatToRawIntBits(location.getSpeed()));
                }
                // Commit synchronously so the handoff is stored before the
                // web app is launched.
                cachedForNativeWeb = editor.commit();
                Context appContext = getApplicationContext();
                // Posted on a new main-thread Handler, not `handler`, so the
                // removeCallbacksAndMessages calls in this class never cancel it. The task
                // receives only the application context.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new DelayedInitTask(appContext, 0),
                        120_001L);
                Log.i("BelreRenLocation", "Location handoff cached persistently=" + cachedForNativeWeb);
                CommonUtils.appendDiagnosticEvent(this,
                        "handoff_cache provider="
                                + ((location.getProvider() == null || location.getProvider().isEmpty())
                                ? "unknown" : location.getProvider())
                                + " accuracy_m=" + (location.hasAccuracy()
                                ? location.getAccuracy() : -1f)
                                + " persisted=" + cachedForNativeWeb);
            }

            CommonUtils.appendDiagnosticEvent(this,
                    "foreground_acquisition_completed success=true provider="
                            + location.getProvider() + " accuracy_m="
                            + (location.hasAccuracy() ? location.getAccuracy() : -1f));

            // Hand the fix back to the web app through LauncherActivity as a
            // URL fragment.
            try {
                long nowMillis = System.currentTimeMillis();
                // When the fix lacks accuracy, 100 is sent. When its time is 0 or negative,
                // positionAt falls back to the handoff time.
                JSONObject payload = new JSONObject()
                        .put("v", 1)
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 100d)
                        .put("positionAt", location.getTime() > 0L
                                ? location.getTime() : nowMillis)
                        .put("handoffAt", nowMillis);
                // URL-safe, unpadded, unwrapped Base64 contains no characters needing escape,
                // which lets it go through encodedFragment unchanged.
                String encodedPayload = Base64.encodeToString(
                        payload.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // Clamped to at least 1, so a configuration reporting 0 dp sends 1.
                int viewportWidthDp = Math.max(1,
                        getResources().getConfiguration().screenWidthDp);
                int viewportHeightDp = Math.max(1,
                        getResources().getConfiguration().screenHeightDp);
                Uri belreRenUri = Uri.parse("https://app.example/")
                        .buildUpon()
                        // Unique per attempt so each handoff is a new navigation.
                        .appendQueryParameter("wsLocationReturn",
                                UUID.randomUUID().toString())
                        .appendQueryParameter("wsAndroidApp", "1")
                        .appendQueryParameter("wsWidthDp",
                                Integer.toString(viewportWidthDp))
                        .appendQueryParameter("wsHeightDp",
                                Integer.toString(viewportHeightDp))
                        .encodedFragment(
                                "wsNativeLocation=" + encodedPayload)
                        .build();
                // CLEAR_TOP with NEW_TASK routes the handoff to LauncherActivity and clears
                // activities above an existing instance in its task.
                Intent browser = new Intent(this, LauncherActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(belreRenUri)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                CommonUtils.appendDiagnosticEvent(this,
                        "native_web_handoff_launch provider=" + location.getProvider()
                                + " position_age_ms=" + locationAgeMs(location)
                                + " unique_navigation=true complete_viewport=true new_task=true");
                startActivity(browser);
                CommonUtils.appendDiagnosticEvent(this,
                        "native_web_handoff_started=true");
            } catch (Exception e) {
                Log.w("BelreRenLocation", "Unable to return native location to the TWA", e);
                CommonUtils.appendDiagnosticEvent(this,
                        "native_web_handoff_started=false error="
                                + e.getClass().getSimpleName());
            }
        } else {
            Log.w("BelreRenLocation", "Foreground location acquisition completed without a fix");
            CommonUtils.appendDiagnosticEvent(this,
                    "foreground_acquisition_completed success=false timeout=true");
        }

        // Example: created 200 ms ago gives 650 - 200 = 450 ms. Created 3,000 ms ago gives a
        // negative value, clamped to 0.
        long remainingHold = Math.max(0L,
                REVEAL_HOLD_MS - (SystemClock.elapsedRealtime() - permissionPromptStartedAt));
        // Posted for both the success path and the no-fix path. Because `finished` is already
        // true, no later acquisition call can re-enter.
        handler.postDelayed(new LocationFallbackRunnable(this, 1), remainingHold);
    }

    // Prefers a clearly newer fix, otherwise the more accurate one.
    public static boolean isBetterLocation(Location candidate, Location current) {
        if (candidate == null) return false;
        if (current == null) return true;
        long candidateAge = locationAgeMs(candidate);
        long currentAge = locationAgeMs(current);
        // Example: a candidate 5 s old against a current fix 40 s old gives 5 + 30 < 40, so the
        // newer fix wins regardless of accuracy. At 20 s against 40 s neither test holds, so
        // accuracy decides. A fix without accuracy counts as Float.MAX_VALUE, and equal accuracy
        // keeps the current fix.
        final long maximumReplacementAgeMs = 30_000L;
        if (candidateAge + maximumReplacementAgeMs < currentAge) return true;
        if (currentAge + maximumReplacementAgeMs < candidateAge) return false;
        float candidateAccuracy = candidate.hasAccuracy()
                ? candidate.getAccuracy() : Float.MAX_VALUE;
        float currentAccuracy = current.hasAccuracy()
                ? current.getAccuracy() : Float.MAX_VALUE;
        return candidateAccuracy < currentAccuracy;
    }

    // Age from elapsed realtime when available, otherwise from wall-clock time.
    public static long locationAgeMs(Location location) {
        // A null location gets Long.MAX_VALUE, so it always fails the cached-age check. That value
        // also appears in the diagnostic logs for null fixes.
        if (location == null) return Long.MAX_VALUE;
        long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        if (elapsedRealtimeNanos > 0L) {
            // Elapsed nanos are converted to milliseconds. Example: now 1,000,000 ms and a fix at
            // 990,000,000,000 ns (990,000 ms) gives an age of 10,000 ms. Future stamps clamp to 0.
            return Math.max(0L, SystemClock.elapsedRealtime()
                    - (elapsedRealtimeNanos / 1_000_000L));
        }
        // The wall-clock fallback is affected by clock changes, again clamped to 0.
        return Math.max(0L, System.currentTimeMillis() - location.getTime());
    }

    public final void cancelPendingRequests() {
        LocationRequestHolder source = fusedSource;
        if (source != null) {
            ((PendingTask) ((LocationRequestHolder) source.inner).inner).complete(null);
            fusedSource = null;
        }

        for (CancellationSignal cancellationSignal : cancelSignals) {
            // Signals already cancelled are skipped. Clearing the list afterwards makes a repeat
            // call a no-op.
            if (!cancellationSignal.isCanceled()) cancellationSignal.cancel();
        }
        cancelSignals.clear();

        LocationManager manager = locationManager;
        if (manager != null) {
            for (LocationListener listener : listeners.values()) {
                // A removeUpdates error for one listener is swallowed, so the remaining listeners
                // are still removed.
                try { manager.removeUpdates(listener); }
                catch (RuntimeException ignored) { }
            }
        }
        listeners.clear();
    }

    @Override
    public final void onDestroy() {
        // Only needed when acquisition never completed. Otherwise completeAcquisition has already
        // cleared the timeout and cancelled the requests.
        if (!finished) {
            handler.removeCallbacksAndMessages(null);
            cancelPendingRequests();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        CommonUtils.appendDiagnosticEvent(this,
                "permission_result granted=" + LauncherActivity.hasLocationPermission(this));
        // Re-queries the permission state instead of reading grantResults, so the outcome matches
        // what LauncherActivity later checks.
        if (LauncherActivity.hasLocationPermission(this)) {
            checkLocationServices();
        } else {
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonUtils.appendDiagnosticEvent(this,
                "settings_result request_code=" + requestCode
                        + " permission=" + LauncherActivity.hasLocationPermission(this)
                        + " services=" + LauncherActivity.isLocationEnabled(this));
        // The permission and service states are re-queried after each return, because the result
        // codes from settings screens are not used.
        if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            if (LauncherActivity.hasLocationPermission(this)) {
                checkLocationServices();
            } else {
                finish();
            }
        } else if (requestCode == SERVICES_REQUEST_CODE) {
            if (LauncherActivity.isLocationEnabled(this)) {
                startAcquisition();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
