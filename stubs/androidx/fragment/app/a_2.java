/*
 * Stand-in for Google Play services' call builder: b() starts one, c is the method key, d the
 * feature it needs, and a() builds the call.
 */
package androidx.fragment.app;

public final class a_2 {
    public int c;
    public String d;

    public static a_2 b() {
        return new a_2();
    }

    public a_2 a() {
        return this;
    }
}
