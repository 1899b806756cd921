package app.recording;

import android.view.View;

/**
 * Service 16: hashes the text of views and keeps the tags the host gives views.
 */
public interface EventRecorder {

    /** A hash of the text view's text, or null when the view shows no text. */
    String hashText(View view);

    /** True when the host gave the view a tag through {@link #setViewTag(View, String)}. */
    boolean isTagged(View view);

    /**
     * Records the tag for the view, which isTagged then reports.
     */
    void setViewTag(View view, String tag);
}
