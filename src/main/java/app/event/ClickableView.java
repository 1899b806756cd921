package app.event;

import android.graphics.Rect;

/**
 * A clickable view found on screen, for the clickmap: its path, name and bounds.
 */
public class ClickableView {

    private final String path;
    private final String name;
    private final Rect rect;

    /**
     * The rect is kept as given, not copied, so later changes to it change these bounds.
     */
    public ClickableView(String path, String name, Rect rect) {
        this.path = path;
        this.name = name;
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
