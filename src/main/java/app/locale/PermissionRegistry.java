package app.locale;

import app.navigation.PermissionChecker;

/**
 * Holds the permission checker of the running agent.
 */
public final class PermissionRegistry {
    /**
     * Volatile so a checker set on one thread is seen by readers on others; null until setChecker
     * runs.
     */
    private static volatile PermissionChecker checker;

    private PermissionRegistry() {
    }

    public static void setChecker(PermissionChecker permissionChecker) {
        checker = permissionChecker;
    }

    public static PermissionChecker getChecker() {
        return checker;
    }
}
