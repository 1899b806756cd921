package app.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Makes the proxies that the web view adapter puts in front of a tracked web view's client. The
 * proxy logs the page loads it sees and leaves every decision to the app's own client.
 */
public final class ClientProxyFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ClientProxyFactory.class);

    private ClientProxyFactory() {
    }

    public static ClientProxy create() {
        // Each wrap call makes a new delegating client around the given original, which may be
        // null.
        return original -> new DelegatingClient(original);
    }

    /**
     * Only the callbacks overridden here reach the original client. Any other callback gets
     * WebViewClient's own behaviour.
     */
    static final class DelegatingClient extends WebViewClient {
        private final WebViewClient original;

        DelegatingClient(WebViewClient original) {
            this.original = original;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // With no original client the default decides, which lets the web view load the URL
            // itself.
            return original != null ? original.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The deprecated string form is forwarded too, since an original client may override
            // only this one.
            return original != null ? original.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Logging comes before forwarding, so the line appears even if the original client
            // throws. The hash code tells web views apart in the log.
            LOG.log('d', "page started %s in webview %d", url, view.hashCode());
            if (original != null) {
                original.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.log('d', "page finished %s in webview %d", url, view.hashCode());
            if (original != null) {
                original.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (original != null) {
                original.onLoadResource(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A null result from the default lets the web view fetch the resource itself.
            return original != null ? original.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (original != null) {
                original.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (original != null) {
                original.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (original != null) {
                original.onReceivedSslError(view, handler, error);
            } else {
                // With no original client the default runs, and it cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (original != null) {
                original.doUpdateVisitedHistory(view, url, isReload);
            }
        }
    }
}
