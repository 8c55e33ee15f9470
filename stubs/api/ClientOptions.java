/*
 * Stand-in for Google Play services' API options: the fused client's default options.
 */
package api;

public final class ClientOptions {
    public static final ClientOptions DEFAULT = new ClientOptions();
}
