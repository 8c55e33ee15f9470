/*
 * Stand-in for Google Play services' fused provider settings: the fused client's defaults.
 */
package api;

public final class FusedProvider {
    public static final FusedProvider DEFAULT = new FusedProvider();
}
