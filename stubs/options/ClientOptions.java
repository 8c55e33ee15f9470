/*
 * Stand-in for Google Play services' API options: no options.
 */
package options;

public final class ClientOptions {
    public static final ClientOptions empty = new ClientOptions();
}
