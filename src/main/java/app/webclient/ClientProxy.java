package app.webclient;

import android.webkit.WebViewClient;

/**
 * Puts a client in front of a web view's own client.
 */
public interface ClientProxy {
    /**
     * Returns a client that hands every callback on to the original one (which may be null).
     */
    WebViewClient wrap(WebViewClient original);
}
