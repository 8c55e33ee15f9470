/*
 * Stand-in for Google Play services' default client settings.
 */
package options;

public final class DefaultSettings {
    public static final ClientSettings settings = new ClientSettings();
}
