package window.hook;

import android.graphics.Rect;
import android.view.View;

import app.capture.PainterFactory;
import app.config.AppSettings;
import app.event.EventRecord;
import app.locale.ResultCallback;
import app.navigation.ViewElementFactory;

/**
 * One app window a snapshot draws: an activity's decor view, or a floating window such as a
 * dialog over it.
 */
public class RenderableView {

    private final View root;
    private final boolean floating;

    public RenderableView(View root, boolean floating) {
        this.root = root;
        this.floating = floating;
    }

    /** True for a window over the activity's own one (dialogs, popups). */
    public boolean isFloating() {
        return floating;
    }

    public boolean isVisible() {
        return root != null && root.isShown();
    }

    /** The window's root view. */
    public View getWindowView() {
        return root;
    }

    /** "Dialog" for a floating window, "ComposeActivity" or "FlutterActivity" for those hosts, else "Activity". */
    public String getTypeName() {
        if (floating) {
            return "Dialog";
        }
        // The whole tree is searched and Compose is checked first, so a root holding both a
        // Compose and a Flutter view is reported as ComposeActivity.
        if (hasChild(root, ViewElementFactory.COMPOSE_VIEW)) {
            return "ComposeActivity";
        }
        if (hasChild(root, ViewElementFactory.FLUTTER_VIEW)) {
            return "FlutterActivity";
        }
        return "Activity";
    }

    /**
     * This is a depth-first search whose recursion depth follows the tree's nesting. Whether a
     * view matches is decided by the app settings, not here.
     */
    private static boolean hasChild(View view, String className) {
        if (view == null) {
            return false;
        }
        if (AppSettings.getInstance().matches(className, view)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasChild(group.getChildAt(i), className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the window is drawn later, from its own callback (plugin surfaces). */
    public boolean isAsyncDraw() {
        return false;
    }

    /** The part of the snapshot an asynchronous draw covers; null for a plain window. */
    public Rect getClipBounds() {
        return null;
    }

    /** Draws the window's root onto the snapshot, scaled to its size; a floating one at its place on screen. */
    public void draw(PainterFactory.Painter painter, EventRecord event) {
        if (floating) {
            painter.drawViewAtBounds(root);
        } else {
            painter.drawView(root);
        }
    }

    /** Draws the window and reports (null, success, error) to the callback. */
    public void drawAsync(PainterFactory.Painter painter, EventRecord event, ResultCallback callback) {
        try {
            draw(painter, event);
            // The callback runs on the calling thread before this method returns.
            callback.onResult(null, true, null);
        } catch (RuntimeException e) {
            // Only runtime exceptions are reported. An Error from drawing escapes to the caller,
            // and the callback is then never called.
            callback.onResult(null, false, e);
        }
    }

    /** One window gives one key, however often it is asked for. */
    @Override
    public boolean equals(Object other) {
        // The roots are compared by identity, so wrappers of the same window are equal and
        // distinct windows never are. The floating flag must match too.
        return other instanceof RenderableView && ((RenderableView) other).root == root
                && ((RenderableView) other).floating == floating;
    }

    @Override
    public int hashCode() {
        // Doubling the root's hash and adding the flag keeps the floating and plain wrappers of
        // one root apart. For example, hash 7 gives 14 and 15.
        return (root == null ? 0 : root.hashCode()) * 2 + (floating ? 1 : 0);
    }

    @Override
    public String toString() {
        // getTypeName walks the whole view tree, so this costs as much as that walk.
        return "RenderableView{" + getTypeName() + ", " + (root == null ? null : root.getClass().getSimpleName()) + "}";
    }
}
