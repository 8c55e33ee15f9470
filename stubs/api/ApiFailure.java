/*
 * Stand-in for Google Play services' API failure: a call that ended with a failing Status.
 */
package api;

import com.google.android.gms.common.api.Status;

public class ApiFailure extends Exception {
    public final Status status;

    public ApiFailure(Status status) {
        super(status.statusCode + ": " + status.message);
        this.status = status;
    }
}
