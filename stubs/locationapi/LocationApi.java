/*
 * Stand-in for Google Play services' location API version.
 */
package locationapi;

public final class LocationApi {
    public static final int code = 12451000;
}
