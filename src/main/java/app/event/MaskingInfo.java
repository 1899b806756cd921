package app.event;

import android.view.View;

/**
 * A view met while capturing text, with its context and its path in the view tree.
 */
public class MaskingInfo {

    /**
     * All three fields are set once at construction and never reassigned.
     */
    private final View view;
    private final String context;
    private final String traversalPath;

    public MaskingInfo(View view, String context, String traversalPath) {
        this.view = view;
        this.context = context;
        this.traversalPath = traversalPath;
    }
}
