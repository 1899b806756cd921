package app.payload;

import app.config.AppSettings;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.events.AppContext;
import app.events.ViewEventInfo;
import app.monitor.FeatureFlag;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;
import logging.Logger;
import logging.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collection;

/**
 * The agent's network-capture component. Once the configuration turns raw capture on while the
 * agent runs, it installs a java.net hook: a URLStreamHandlerFactory whose http and https handlers
 * wrap the platform's, so that the app's HttpURLConnection requests to a URL some filter rule
 * matches are captured and handed to the event pipeline as PayLoad signals. A factory can be set
 * only once per process, so the hook stays installed and passes connections through untouched
 * while capture is off or the agent is stopped. The SDK's own uploads and config fetches go
 * through OkHttp, which never opens a URL connection, so the hook does not see them.
 */
public class UrlHookManager implements ConfigSubscriber, MonitorLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(UrlHookManager.class);
    /** The running agent's manager; null while no agent runs. */
    private static volatile UrlHookManager running;
    /**
     * Set under the class lock by install(); never reset, because a URLStreamHandlerFactory can be
     * set only once per process.
     */
    private static boolean installed;

    final PayloadFilter filters = new PayloadFilter();
    private FeatureCapabilities features;
    private AppContext appContext;

    public UrlHookManager(AppSettings settings) {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        filters.applyConfig(config);
        if (isCapturing()) {
            install();
        }
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
        features = (FeatureCapabilities) serviceLocator.getService(12);
        appContext = (AppContext) serviceLocator.getService(4);
        // Set after features and appContext, so a hook that reads this volatile field also sees
        // both.
        running = this;
        if (isCapturing()) {
            install();
        }
    }

    @Override
    public void onAgentStopped() {
        running = null;
    }

    @Override
    public void onQueueDispatched() {
    }

    /** The agent's features hold the latest configuration before this manager gets it. */
    final boolean isCapturing() {
        // The running check comes first, so a call before onAgentStarted returns false instead of
        // reading the null features. A manager that was stopped, or replaced by a newer agent's,
        // also stops capturing.
        return running == this && features.isEnabled(FeatureFlag.rawCapture);
    }

    /** Sends a captured exchange to the event pipeline. */
    final void dispatch(HttpEvent event) {
        ViewEventInfo info = new ViewEventInfo("PayLoad");
        info.putProperty("rawCapture", event);
        appContext.dispatchEvent(AppContext.EventType.PayLoad, info);
    }

    private static synchronized void install() {
        if (installed) {
            return;
        }
        // Set before the attempt, so a failed attempt is not repeated on every config change or
        // start.
        installed = true;
        try {
            // URLs made before the factory is set keep the platform's handlers.
            final URL http = new URL("http://localhost/");
            final URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Null for any other protocol leaves that protocol on the platform's default
                    // handler.
                    return "http".equals(protocol) ? new Hook(http) : "https".equals(protocol) ? new Hook(https) : null;
                }
            });
        } catch (Throwable e) {
            // another factory was set first
            LOG.logException('e', "failed installing the network capture hook", e);
        }
    }

    /**
     * Opens each connection with the platform's handler, through a URL spec resolved against a URL
     * that keeps it, and wraps it for capture when capture is on and a filter rule matches the URL.
     */
    static final class Hook extends URLStreamHandler {
        private final URL platform;

        Hook(URL platform) {
            this.platform = platform;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // An absolute spec with the same protocol as the context URL keeps the context's
            // handler. The connection is opened by the platform, not back through this Hook.
            return capture(url, new URL(platform, url.toString()).openConnection());
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return capture(url, new URL(platform, url.toString()).openConnection(proxy));
        }

        private URLConnection capture(URL url, URLConnection connection) {
            UrlHookManager manager = running;
            // The volatile field is read once, so a concurrent stop cannot null it between the
            // check and the use.
            FilterRule rule = manager != null && manager.isCapturing() ? manager.filters.find(url) : null;
            if (rule == null) {
                return connection;
            }
            // The platform's http and https handlers return HttpURLConnection, which makes this
            // cast hold.
            return new CapturingConnection(url, (HttpURLConnection) connection, rule.getMaxPayloadSize(), manager);
        }

        @Override
        protected int getDefaultPort() {
            // 80 for http and 443 for https, taken from the platform URL.
            return platform.getDefaultPort();
        }
    }
}
