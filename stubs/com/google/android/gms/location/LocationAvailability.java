/*
 * Stand-in for Google Play services' LocationAvailability: a status below 1000 means available.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    public int status;
}
