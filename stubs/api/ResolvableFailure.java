/*
 * Stand-in for Google Play services' resolvable failure: a failing Status that carries a
 * resolution the user can act on.
 */
package api;

import com.google.android.gms.common.api.Status;

public class ResolvableFailure extends ApiFailure {
    public ResolvableFailure(Status status) {
        super(status);
    }
}
