/*
 * Stand-in for Google Play services' Status: a status code, its message and a resolution, which a
 * device without the services never has.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public final int statusCode;
    public final String message;
    public final PendingIntent resolution;

    public Status(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
        this.resolution = null;
    }
}
