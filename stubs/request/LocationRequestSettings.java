/*
 * Stand-in for Google Play services' current-location request: how old a cached fix may be, the
 * granularity, priority, how long to wait, and whom the request is made for.
 */
package request;

import android.os.WorkSource;

public final class LocationRequestSettings {
    public final long maxUpdateAgeMillis;
    public final int granularity;
    public final int priority;
    public final long durationMillis;
    public final boolean bypass;
    public final int throttleBehavior;
    public final WorkSource workSource;
    public final Object impersonation;

    public LocationRequestSettings(long maxUpdateAgeMillis, int granularity, int priority,
            long durationMillis, boolean bypass, int throttleBehavior, WorkSource workSource,
            Object impersonation) {
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.granularity = granularity;
        this.priority = priority;
        this.durationMillis = durationMillis;
        this.bypass = bypass;
        this.throttleBehavior = throttleBehavior;
        this.workSource = workSource;
        this.impersonation = impersonation;
    }
}
