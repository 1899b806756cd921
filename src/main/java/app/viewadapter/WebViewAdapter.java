/*
 * Hooks each WebView once by installing a wrapped WebViewClient and a JavaScript interface whose
 * onEvent forwards page-sent JSON, with the view, to the event sink. adapt records the view's hash
 * code on the calling thread and posts the hooking to the UI-thread executor.
 */
package app.viewadapter;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.EventSink;
import app.errors.HookException;
import logging.Logger;
import logging.LoggerFactory;
import app.scheduler.UiThreadExecutorImpl;
import app.scheduler.UiThreadExecutor;
import views.ViewUtils;
import app.webclient.ClientProxy;
import app.webclient.ClientProxyFactory;
import app.webview.WebViewInternals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewAdapter extends AbstractViewAdapter {
    public static final Logger LOG = LoggerFactory.getLogger(WebViewAdapter.class);
    /**
     * Hash codes of WebViews already adapted; entries are never removed.
     */
    public List adaptedHashes;
    public ClientProxy clientProxy;
    public final EventSink eventSink;
    /**
     * When true, adapt initializes WebViewInternals with the first WebView before hooking it.
     */
    public boolean injectJsBridge;
    public final UiThreadExecutor uiThreadExecutor;

    // Exposed to page scripts; forwards their events together with the hosting view.
    public final class JsBridge {
        public final EventSink sink;
        /**
         * The weak reference does not keep the WebView alive, so after collection onEvent passes a
         * null view.
         */
        public final java.lang.ref.WeakReference viewRef;

        public JsBridge(WebView webView, EventSink eventSink) {
            this.viewRef = new java.lang.ref.WeakReference(webView);
            this.sink = eventSink;
        }

        @JavascriptInterface
        public void onEvent(String json) {
            // Null payloads are dropped rather than forwarded.
            if (json != null) {
                this.sink.onEvent(json, (View) this.viewRef.get());
            }
        }
    }

    public WebViewAdapter(EventSink eventSink, UiThreadExecutor uiThreadExecutor) {
        super(WebView.class);
        this.uiThreadExecutor = uiThreadExecutor;
        this.eventSink = eventSink;
        this.adaptedHashes = new ArrayList();
        this.injectJsBridge = false;
        this.clientProxy = ClientProxyFactory.create();
    }

    @Override
    public boolean adapt(View view) {
        final WebView webView = (WebView) view;
        LOG.log('d', "Adapting webView %s", ViewUtils.describeView(webView));
        // A duplicate hash code returns false, so the registry logs no adaptation.
        if (this.adaptedHashes.contains(Integer.valueOf(webView.hashCode()))) {
            LOG.log('d', "already adapted", new Object[0]);
            return false;
        }
        if (this.injectJsBridge && !WebViewInternals.isInitialized()) {
            WebViewInternals.initialize(webView);
        }
        // The hash is recorded before the UI action runs, so a second adapt call in between is
        // already rejected.
        this.adaptedHashes.add(Integer.valueOf(webView.hashCode()));
        this.uiThreadExecutor.run(new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
                // Fetches the view's current client through WebViewInternals; the result is null
                // if that lookup throws HookException.
                WebViewClient client = WebViewAdapter.this.createInternalClient(webView);
                webView.setWebViewClient(WebViewAdapter.this.clientProxy.wrap(client));
                WebViewAdapter.LOG.log('d', "added WebViewClient", new Object[0]);
                // Page scripts reach the bridge under the name "eyeViewJsBridge".
                webView.addJavascriptInterface(new JsBridge(webView, WebViewAdapter.this.eventSink), "eyeViewJsBridge");
                WebViewAdapter.LOG.log('d', "%s Bridge added to webview %d", "eyeViewJsBridge", Integer.valueOf(webView.hashCode()));
            }
        });
        return true;
    }

    public final WebViewClient createInternalClient(WebView webView) {
        try {
            return WebViewInternals.getWebViewClient(webView);
        } catch (HookException e) {
            LOG.log('e', "exception %s when trying to get internal webview client", e.getMessage());
            return null;
        }
    }
}
