package app.navigation;

/**
 * Checks the app's runtime permissions.
 */
public interface PermissionChecker {

    /**
     * Takes a manifest permission name, such as android.permission.CAMERA; true only when it is
     * granted.
     */
    boolean isGranted(String permission);
}
