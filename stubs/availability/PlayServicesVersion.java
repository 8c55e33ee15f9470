/*
 * Stand-in for Google Play services' version that the app was built against.
 */
package availability;

public final class PlayServicesVersion {
    public static final int code = 12451000;
}
