/*
 * Stand-in for Google Play services' location features that a fused call needs.
 */
package fused;

public final class LocationFeatures {
    public static final String CURRENT_LOCATION = "get_current_location";
    public static final String LAST_LOCATION = "get_last_location";
}
