package app.view;

import android.graphics.Rect;

/**
 * A touch point in screen pixels, with the id and bounds of the view that lay under it.
 */
public class ViewBounds {

    private float x;
    private float y;
    private final int viewId;
    private final Rect bounds;

    public ViewBounds(float x, float y) {
        // Without a view, the id is 0 and the bounds are null.
        this(x, y, 0, null);
    }

    public ViewBounds(float x, float y, int viewId, Rect bounds) {
        this.x = x;
        this.y = y;
        this.viewId = viewId;
        this.bounds = bounds;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Moves the point in place. */
    public void offset(int dx, int dy) {
        // Only the point moves; the bounds stay as given. For example, (10, 20) offset by (5, -5)
        // becomes (15, 15).
        x += dx;
        y += dy;
    }

    public int getViewId() {
        return viewId;
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        // Shows the point only, without the view id or bounds.
        return "ViewBounds{" + x + ", " + y + "}";
    }
}
