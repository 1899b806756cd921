package app.monitor;

import android.view.View;

import app.events.ActionType;
import app.view.ViewBounds;

/**
 * Receives the input of the tracked windows.
 */
public interface WindowEventListener {

    /**
     * A gesture on a window: the window's root view, the kind of gesture (Tap, LongPress, Swipe,
     * Scroll), and where it began and ended in screen pixels (the same point for a tap).
     */
    void onGesture(View rootView, ActionType actionType, ViewBounds start, ViewBounds end);
}
