/*
 * Stand-in for a Google Play services API key: the name of one API.
 */
package api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
