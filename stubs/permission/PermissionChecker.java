/*
 * Stand-in for the library's permission checker base class: androidx.core's PermissionChecker is
 * final, so this plain class hands its check on to it.
 */
package permission;

import android.content.Context;

public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}
