/*
 * Stand-in for Google Play services' priorities: balanced power accuracy is the default.
 */
package request;

public final class PriorityConstants {
    public static final int DEFAULT = 102;
}
