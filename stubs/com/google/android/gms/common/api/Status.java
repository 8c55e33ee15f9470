/*
 * Stand-in for Google Play services' Status: a status code (a), its message (b) and a resolution
 * (c), which a device without the services never has.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public final int a;
    public final String b;
    public final PendingIntent c;

    public Status(int a, String b) {
        this.a = a;
        this.b = b;
        this.c = null;
    }
}
