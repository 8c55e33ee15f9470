/*
 * Stand-in for Google Play services' request checks: the four known priorities.
 */
package request;

public final class LocationRequestValidator {
    public static void validatePriority(int priority) {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105) {
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
        }
    }
}
