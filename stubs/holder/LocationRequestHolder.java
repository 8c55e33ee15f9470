/*
 * Stand-in for Google Play services' cancellation token source (kind 17), whose inner value is
 * its token; a token's inner value is the task that ends when the request is cancelled.
 */
package holder;

import tasks.PendingTask;

public final class LocationRequestHolder {
    public static final int SOURCE = 17;

    public final Object inner;

    public LocationRequestHolder(int kind) {
        this.inner = kind == SOURCE ? new LocationRequestHolder(0) : new PendingTask();
    }
}
