/*
 * Stand-in for a Google Play services API key: the name of one API.
 */
package androidx.fragment.app;

public final class g_2 {
    public final String name;

    public g_2(String name) {
        this.name = name;
    }
}
