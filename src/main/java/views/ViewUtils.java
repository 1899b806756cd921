package views;

import android.view.View;
import android.view.Window;

/**
 * Static helpers for views and windows.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** The window's decor view, or null without a window. */
    public static View getRootView(Window window) {
        return window == null ? null : window.getDecorView();
    }
}
