/*
 * Stand-in for Google Play services' availability check on a device without the services: it
 * answers 1 (service missing).
 */
package availability;

import android.content.Context;

public final class PlayServicesAvailability {
    public static final int SERVICE_MISSING = 1;
    public static final PlayServicesAvailability instance = new PlayServicesAvailability();

    public int check(Context context, int minimumVersion) {
        return SERVICE_MISSING;
    }
}
