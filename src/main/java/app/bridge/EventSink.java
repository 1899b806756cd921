package app.bridge;

import android.view.View;

/**
 * Receives the events that a page script posts through a web view's JavaScript bridge,
 * together with the web view that hosts the page.
 */
public interface EventSink {
    /**
     * Takes the posted text and its host view, typed as a plain View.
     */
    void onEvent(String json, View webView);
}
