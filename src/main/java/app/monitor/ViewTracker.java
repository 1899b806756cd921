package app.monitor;

import android.view.View;

import app.errors.EventError;

/**
 * Tracks a view it knows how to handle.
 */
public interface ViewTracker {

    /**
     * @return true if the view was handled, false if it is not this tracker's kind.
     */
    boolean tryTrackView(View view) throws EventError;
}
