/*
 * Stand-in for Google Play services' API call builder: builder() starts one, methodKey is the
 * method key, feature the feature it needs, and build() builds the call.
 */
package api;

public final class ApiCall {
    public int methodKey;
    public String feature;

    public static ApiCall builder() {
        return new ApiCall();
    }

    public ApiCall build() {
        return this;
    }
}
