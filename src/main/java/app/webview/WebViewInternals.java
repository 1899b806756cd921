package app.webview;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.errors.HookException;

import java.lang.reflect.Field;

/**
 * Reads the client a web view currently has. From Android 8 the web view tells it; before that it
 * sits in the web view's provider (mProvider.mContentsClientAdapter.mWebViewClient).
 */
public final class WebViewInternals {
    /**
     * Volatile, so a thread that sees clientField set also sees the two fields written before it.
     */
    private static volatile Field providerField;
    private static volatile Field adapterField;
    private static volatile Field clientField;

    private WebViewInternals() {
    }

    public static boolean isInitialized() {
        return clientField != null;
    }

    /** Finds the provider fields once, from the classes of this web view's provider. */
    public static void initialize(WebView webView) {
        try {
            Field provider = WebView.class.getDeclaredField("mProvider");
            provider.setAccessible(true);
            Object providerObject = provider.get(webView);
            Field adapter = findField(providerObject.getClass(), "mContentsClientAdapter");
            Field client = findField(adapter.getType(), "mWebViewClient");
            // The fields are stored only after all three are found. clientField goes last because
            // isInitialized tests it.
            providerField = provider;
            adapterField = adapter;
            clientField = client;
        } catch (Exception e) {
            throw new HookException(e);
        }
    }

    public static WebViewClient getWebViewClient(WebView webView) {
        // From API 26 the public getter is used and no reflection happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return webView.getWebViewClient();
        }
        try {
            if (!isInitialized()) {
                initialize(webView);
            }
            // A null adapter gives a null client.
            Object adapter = adapterField.get(providerField.get(webView));
            return adapter == null ? null : (WebViewClient) clientField.get(adapter);
        } catch (IllegalAccessException | RuntimeException e) {
            throw new HookException(e);
        }
    }

    /**
     * Walks up from type through its superclasses, since the field may be declared on a parent
     * class.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
