/*
 * Answers named location commands from a remote caller through a TrustedWebActivityCallbackRemote. For
 * "startLocation", it first serves a recent handoff location: the in-memory copy if it is under
 * two minutes old, otherwise a copy saved in SharedPreferences, with doubles and floats stored as
 * raw bits. Only when neither is usable does it fall back to a real location source. A handoff is
 * consumed when read: the stored preferences are cleared, and a restored value is promoted into
 * ParcelHelper's in-memory fields. Every other command goes to runFallback, which starts or stops
 * a lazily created source or launches a permission request activity.
 */
package app.location.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import app.belreren.LauncherActivity;

import availability.PlayServicesAvailability;
import availability.PlayServicesVersion;
import client.LocationClient;
import command.CommandHandler;
import options.ClientOptions;
import options.DefaultSettings;
import provider.GmsLocationSource;
import provider.LocationResultCallback;
import provider.LocationSource;
import provider.PermissionResultHandler;
import provider.SystemLocationSource;

import com.google.androidbrowserhelper.locationdelegation.PermissionRequestActivity;

public final class LocationDelegate implements CommandHandler {
    /**
     * Created lazily by getOrCreateDelegate and then reused, so "stopLocation" reaches the same
     * source that "startLocation" started.
     */
    public LocationSource delegate;

    @Override
    public final Bundle handleCommand(
            Context context, String name, Bundle bundle, TrustedWebActivityCallbackRemote callback
    ) {
        // This branch only reports the current grant state, without prompting. success is true
        // only when a callback exists and delivery did not throw.
        if ("checkAndroidLocationPermission".equals(name)) {
            Bundle result = new Bundle();
            result.putBoolean("success", callback != null);
            // With no callback there is nowhere to report, so the result says success false.
            if (callback == null) {
                return result;
            }
            Bundle permissionArgs = new Bundle();
            boolean permission = LauncherActivity.hasLocationPermission(context);
            permissionArgs.putBoolean(
                    "locationPermissionResult",
                    permission
            );
            CommonUtils.appendDiagnosticEvent(
                    context,
                    "twa_permission_check granted=" + permission + " callback=true"
            );
            try {
                callback.runExtraCallback("checkAndroidLocationPermission", permissionArgs);
                CommonUtils.appendDiagnosticEvent(context, "twa_permission_callback delivered=true");
                return result;
            } catch (RemoteException unused) {
                result.putBoolean("success", false);
                CommonUtils.appendDiagnosticEvent(context, "twa_permission_callback delivered=false");
                return result;
            }

        } else if ("startLocation".equals(name)) {
            CommonUtils.appendDiagnosticEvent(
                    context,
                    "twa_start_location high_accuracy="
                            + (bundle != null && bundle.getBoolean("enableHighAccuracy"))
                            + " callback="
                            + (callback != null)
            );

            final Location startedLocation;
            // Holds the ParcelHelper.class monitor shared with clearLocationHandoff, so the
            // freshness check, the read and the clearing of the handoff happen as one step.
            synchronized (ParcelHelper.class) {
                // The memory copy is accepted up to and including 120000 ms of elapsed realtime.
                if (ParcelHelper.lastLocation != null
                        && SystemClock.elapsedRealtime() - ParcelHelper.lastLocationElapsedMs
                        <= 120000L) {
                    Log.i("BelreRenLocation", "Using in-memory location handoff");
                    CommonUtils.appendDiagnosticEvent(context, "handoff_read source=memory fresh=true");
                    // Clears the persisted copy as well, so a later process cannot reuse a handoff
                    // already served from memory.
                    context.getApplicationContext()
                            .getSharedPreferences(
                                    "belreren_location_handoff",
                                    Context.MODE_PRIVATE
                            )
                            .edit()
                            .clear()
                            .commit();
                    // Hands out a copy so the caller never holds the shared instance.
                    startedLocation = new Location(ParcelHelper.lastLocation);
                } else {
                    // Drops the expired memory copy before trying the persisted one.
                    if (ParcelHelper.lastLocation != null) {
                        ParcelHelper.lastLocation = null;
                    }
                    SharedPreferences sharedPreferences = context.getApplicationContext()
                            .getSharedPreferences(
                                    "belreren_location_handoff",
                                    Context.MODE_PRIVATE
                            );
                    long cachedAt = sharedPreferences.getLong(
                            "cached_at_wall_ms",
                            0L
                    );
                    long ageMillis = System.currentTimeMillis() - cachedAt;
                    // Rejects a missing stamp, a stamp over a minute in the future, an age over
                    // two minutes, or missing coordinates. For example, a stamp 90000 ms ago is
                    // used, and one 130000 ms ago is discarded.
                    if (cachedAt <= 0
                            || ageMillis < -60000
                            || ageMillis > 120000L
                            || !sharedPreferences.contains(
                            "latitude"
                    )
                            || !sharedPreferences.contains(
                            "longitude"
                    )) {
                        // Discards a stale or partial handoff so it is not examined again.
                        sharedPreferences.edit().clear().apply();
                        Log.w(
                                "BelreRenLocation",
                                "No fresh persisted location handoff ageMs=" + ageMillis
                        );
                        CommonUtils.appendDiagnosticEvent(
                                context,
                                "handoff_read source=persisted fresh=false age_ms=" + ageMillis
                        );
                        startedLocation = null;
                    } else {
                        // A missing or empty provider falls back to a fixed provider name, because
                        // Location needs one.
                        String provider = sharedPreferences.getString(
                                "provider",
                                "belreren_foreground"
                        );
                        Location restored = new Location(
                                provider == null || provider.isEmpty()
                                        ? "belreren_foreground"
                                        : provider
                        );
                        // Coordinates were stored as the raw long bits of the double, so
                        // longBitsToDouble restores the exact value without loss.
                        restored.setLatitude(
                                Double.longBitsToDouble(
                                        sharedPreferences.getLong(
                                                "latitude",
                                                0L
                                        )
                                )
                        );
                        restored.setLongitude(
                                Double.longBitsToDouble(
                                        sharedPreferences.getLong(
                                                "longitude",
                                                0L
                                        )
                                )
                        );
                        // Falls back to the cache stamp when no separate fix time was stored.
                        restored.setTime(
                                sharedPreferences.getLong(
                                        "location_time_ms",
                                        cachedAt
                                )
                        );
                        // Optional fields are set only when their has_ flag was stored. Otherwise
                        // the Location reports them as absent, and they are left out of the bundle
                        // below.
                        if (sharedPreferences.getBoolean(
                                "has_altitude",
                                false
                        )) {
                            restored.setAltitude(
                                    Double.longBitsToDouble(
                                            sharedPreferences.getLong(
                                                    "altitude",
                                                    0L
                                            )
                                    )
                            );
                        }
                        if (sharedPreferences.getBoolean(
                                "has_accuracy",
                                false
                        )) {
                            // Accuracy, bearing and speed were stored as raw float bits in an int.
                            restored.setAccuracy(
                                    Float.intBitsToFloat(
                                            sharedPreferences.getInt(
                                                    "accuracy",
                                                    0
                                            )
                                    )
                            );
                        }
                        if (sharedPreferences.getBoolean(
                                "has_bearing",
                                false
                        )) {
                            restored.setBearing(
                                    Float.intBitsToFloat(
                                            sharedPreferences.getInt(
                                                    "bearing",
                                                    0
                                            )
                                    )
                            );
                        }
                        if (sharedPreferences.getBoolean(
                                "has_speed",
                                false
                        )) {
                            restored.setSpeed(
                                    Float.intBitsToFloat(
                                            sharedPreferences.getInt(
                                                    "speed",
                                                    0
                                            )
                                    )
                            );
                        }
                        // Promotes the restored value to memory, so later starts inside the window
                        // take the memory path.
                        ParcelHelper.lastLocation = new Location(restored);
                        // Back-dates the elapsed stamp by the persisted age, so the memory copy
                        // still expires two minutes after the original caching. For example, an
                        // age of 30000 leaves 90000 ms. max(0, …) stops a future stamp (negative
                        // age) from extending the window.
                        ParcelHelper.lastLocationElapsedMs = SystemClock.elapsedRealtime() - Math.max(0L, ageMillis);
                        sharedPreferences.edit().clear().commit();
                        Log.i(
                                "BelreRenLocation",
                                "Using persisted location handoff ageMs=" + ageMillis
                        );
                        CommonUtils.appendDiagnosticEvent(
                                context,
                                "handoff_read source=persisted fresh=true age_ms=" + ageMillis
                        );
                        startedLocation = restored;
                    }
                }
            }

            // No usable handoff, so the command is answered by a live location source instead.
            if (startedLocation == null) {
                CommonUtils.appendDiagnosticEvent(
                        context,
                        "twa_start_location fallback=stock_provider"
                );
                return runFallback(context, name, bundle, callback);
            }

            Bundle result = new Bundle();
            // As with the permission check, success means only that a callback is there to receive
            // the location.
            result.putBoolean("success", callback != null);
            if (callback == null) {
                return result;
            }

            // Float fields from Location are widened to double in the bundle. The fix time goes
            // under "timeStamp".
            Bundle locationBundle = new Bundle();
            locationBundle.putDouble("latitude", startedLocation.getLatitude());
            locationBundle.putDouble("longitude", startedLocation.getLongitude());
            locationBundle.putLong("timeStamp", startedLocation.getTime());
            if (startedLocation.hasAltitude()) {
                locationBundle.putDouble("altitude", startedLocation.getAltitude());
            }
            if (startedLocation.hasAccuracy()) {
                locationBundle.putDouble("accuracy", startedLocation.getAccuracy());
            }
            if (startedLocation.hasBearing()) {
                locationBundle.putDouble("bearing", startedLocation.getBearing());
            }
            if (startedLocation.hasSpeed()) {
                locationBundle.putDouble("speed", startedLocation.getSpeed());
            }
            CommonUtils.appendDiagnosticEvent(context, "twa_callback scheduled delay_ms=100");
            // LocationResultDelivery receives the callback, the location bundle and the context, and runs on the main
            // looper 100 ms later. This method returns its result before that runs.
            new Handler(Looper.getMainLooper()).postDelayed(new LocationResultDelivery(callback, locationBundle, context, 1), 100L);
            return result;
        } else {
            return runFallback(context, name, bundle, callback);
        }
    }


    /**
     * Chooses the source once: a check result of 0 selects the Play-Services-backed
     * GmsLocationSource, and any other result selects SystemLocationSource.
     */
    public final LocationSource getOrCreateDelegate(Context context) {
        if (delegate == null) {
            LocationSource source;
            if (PlayServicesAvailability.instance.check(context, PlayServicesVersion.code) == 0) {
                LocationClient client = new LocationClient(context, null, LocationClient.api,
                        DefaultSettings.settings, ClientOptions.empty);
                source = new GmsLocationSource(context, client);
            } else {
                SystemLocationSource systemSource = new SystemLocationSource();
                source = systemSource;
                systemSource.context = context;
            }
            delegate = source;
        }
        return delegate;
    }

    public final Bundle runFallback(
            Context context, String name, Bundle bundle, TrustedWebActivityCallbackRemote callback
    ) {
        // Results from the started source reach the caller's callback through this wrapper.
        LocationResultCallback resultCallback = new LocationResultCallback(this, callback, context);
        Bundle result = new Bundle();
        // Every path that does not explicitly succeed, including unknown commands, returns success
        // false.
        result.putBoolean("success", false);
        switch (name) {
            case "startLocation":
                if (callback != null) {
                    // bundle must be non-null whenever a callback is supplied, because it is read
                    // without a check.
                    boolean highAccuracy = bundle.getBoolean("enableHighAccuracy");
                    getOrCreateDelegate(context).start(resultCallback, highAccuracy);
                    result.putBoolean("success", true);
                    break;
                }
                break;
            case "checkAndroidLocationPermission":
                if (callback != null) {
                    // The permission activity reports back through the Messenger. Its messages are
                    // handled on the main looper by PermissionResultHandler, which holds the
                    // callback.
                    Handler handler = new Handler(Looper.getMainLooper(), new PermissionResultHandler(callback));
                    Messenger messenger = new Messenger(handler);
                    Intent intent = new Intent(context, PermissionRequestActivity.class);
                    intent.putExtra("EXTRA_PERMISSIONS", PermissionRequestActivity.LOCATION_PERMISSIONS);
                    intent.putExtra("EXTRA_RESULT_RECEIVER", messenger);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result.putBoolean("success", true);
                    return result;
                }
                break;
            // "stopLocation" needs no callback and always reports success. Calling it first
            // creates a source just to stop it.
            case "stopLocation":
                getOrCreateDelegate(context).stop();
                result.putBoolean("success", true);
                break;
            default:
                break;
        }
        return result;
    }

}
