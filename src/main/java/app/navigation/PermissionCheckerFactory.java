package app.navigation;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Makes the permission checker of an app.
 */
public final class PermissionCheckerFactory {

    private PermissionCheckerFactory() {
    }

    public static PermissionChecker create(final Context context) {
        return new PermissionChecker() {
            @Override
            public boolean isGranted(String permission) {
                // Checked at each call, so a grant or a revoke while the app runs is seen.
                // checkSelfPermission needs API 23.
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        };
    }
}
