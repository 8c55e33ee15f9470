/*
 * Stand-in for the library's null-safe equality helper.
 */
package objects;

public final class Equality {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
