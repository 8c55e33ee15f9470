/*
 * Stand-in for the library's permission checker base class (androidx.core's PermissionChecker is
 * final, so it cannot be the base).
 */
package permission;

public class PermissionChecker {
}
