/*
 * Stand-in for Google Play services' client settings.
 */
package options;

public final class ClientSettings {
}
