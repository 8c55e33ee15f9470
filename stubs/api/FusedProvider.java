/*
 * Stand-in for Google Play services' client settings: the fused client's default settings.
 */
package api;

public final class FusedProvider {
    public static final FusedProvider DEFAULT = new FusedProvider();
}
