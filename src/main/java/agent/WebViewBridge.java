/*
 * Connects WebViews to the agent through JsContext, a JavaScript interface object that serves the
 * page a JSON context string. onAgentStarted reads hybrid mode, the recording flags, the app id
 * and the CUID from the metadata store, adds the session id, and builds the first context.
 * applyConfig later rebuilds that context from remote config and keeps the stored ids.
 * tryTrackView accepts only WebViews with JavaScript enabled, and only while hybrid mode is on and
 * not disabled remotely; it then attaches the interface and records the view once.
 */
package agent;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import agent.transport.MetadataStore;
import app.config.Config;
import app.device.DomInfoProvider;
import app.errors.EventError;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ErrorListener;
import app.monitor.MaskViewProperty;
import app.monitor.MonitorLifecycle;
import app.monitor.ViewTracker;
import app.navigation.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge implements MonitorLifecycle, ViewTracker, ErrorListener {
    public static final Logger logger = LoggerFactory.getLogger(WebViewBridge.class);
    /** The name the page reaches the bridge under. */
    public static final String INTERFACE_NAME = "glassboxMobileBridge";
    /**
     * Set from remote config in applyConfig; while it is true, tryTrackView refuses every WebView.
     */
    public boolean hybridDisabled = false;
    /**
     * Holds one MaskViewProperty per tracked WebView, kept free of duplicates by addView.
     */
    public final Collection views;
    /**
     * Assigned in onAgentStarted from the isHybridMode metadata and read through isHybridMode.
     */
    public Boolean hybridMode = false;
    public final JsContext bridge;

    public WebViewBridge() {
        views = Collections.synchronizedList(new ArrayList());
        bridge = new JsContext();
    }

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public void onQueueDispatched() {
    }

    @Override
    public void onAgentStopped() {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        // Missing keys fall back to the defaults given here, so an empty config leaves hybrid mode
        // enabled and switches recording off.
        hybridDisabled = (Boolean) config.getOrDefault("disableHybridMode", Boolean.valueOf(false));
        // With monitorSession off, the context is rebuilt with recording and DOM capture off.
        // Otherwise recording is on and DOM capture follows takeSnapshot, which defaults to true.
        if (!(Boolean) config.getOrDefault("monitorSession", Boolean.valueOf(false))) {
            bridge.resetContext();
        } else {
            bridge.updateContext((Boolean) config.getOrDefault("takeSnapshot", Boolean.valueOf(true)));
        }

    }

    /**
     * Identifies the WebView only by its hashCode and the trailing true; every other field is null
     * or -1.
     */
    public static MaskViewProperty createViewInfo(View webView) {
        return new MaskViewProperty(-1, null, null, null, null, null, null, null, null, null, null, null, webView.hashCode(), null, true);
    }

    @Override
    public boolean tryTrackView(View windowView) throws EventError {
        // A non-WebView gives false. A WebView is either accepted with true or refused by an
        // exception; it never gives false.
        if (!(windowView instanceof WebView)) {
            return false;
        } else {
            WebView webView = (WebView) windowView;
            if (hybridDisabled) {
                getLogger().log('i', "Hybrid mode is disabled from remote configuration");
                throw new EventError("Hybrid mode is disabled from remote configuration tracking WebView failed!");
            } else {
                WebSettings webSettings = webView.getSettings();
                if (webSettings != null && webSettings.getJavaScriptEnabled()) {
                    // hybridMode stays false until onEvent has read the setting.
                    if (!isHybridMode()) {
                        throw new IllegalStateException("Please set hybridMode() in the StartupSettings");
                    } else {
                        // Once attached, the page can call getContext under INTERFACE_NAME; the
                        // view is then recorded at most once.
                        webView.addJavascriptInterface(bridge, INTERFACE_NAME);
                        addView(createViewInfo(webView));
                        return true;
                    }
                } else {
                    throw new EventError("Please enable JavaScript. etc: webView.getSettings().setJavaScriptEnabled(true)");
                }
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onAgentStarted(ServiceLocator locator) {
        DomInfoProvider sessions = (DomInfoProvider) locator.getService(22);
        MetadataStore metadataStore = (MetadataStore) locator.getService(3);
        hybridMode = (Boolean) metadataStore.getMetadataOrDefault("isHybridMode", false);
        Boolean monitorSession = (Boolean) metadataStore.getMetadataOrDefault("monitorSession", false);
        Boolean domCaptureEnabled = (Boolean) metadataStore.getMetadataOrDefault("domRecordingEnabled", false);
        String appId = (String) metadataStore.getMetadata("appid");
        // A null or empty CUID gives an empty prefix, so the report path then begins with a single
        // slash.
        String cuId = this.withTrailingSlash((String) metadataStore.getMetadata("CUID"));
        bridge.configure(appId, cuId, sessions.getSessionId(), monitorSession, domCaptureEnabled);
    }

    /**
     * Returns cuid followed by a slash, or an empty string for null or empty input; for example
     * "abc" gives "abc/".
     */
    public final String withTrailingSlash(String cuid) {
        String result = "";
        if (cuid != null && !cuid.isEmpty()) {
            result = cuid + "/";
        }

        return result;
    }

    public final void addView(MaskViewProperty viewInfo) {
        // The contains check keeps out entries that MaskViewProperty.equals treats as equal.
        if (!views.contains(viewInfo)) {
            views.add(viewInfo);
        }

    }

    public int getViewCount() {
        return views.size();
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    /**
     * Holds the last ids and the built context string. resetContext and updateContext reuse the
     * stored ids, which stay null until configure has run.
     */
    public static class JsContext {
        public String context;
        public String sessionId;
        public String cuid;
        public String appId;

        /**
         * With cuId "abc/" and appId "42", the report URI is
         * "/abc/thickclient/report/42/recorder".
         */
        public final String buildContext(String appId, String cuId, String sessionId, boolean recordingEnabled, boolean domRecordingEnabled) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            JSONObject config = new JSONObject();
            config.put("recordingEnabled", recordingEnabled);
            config.put("domRecordEnabled", domRecordingEnabled);
            config.put("mobileReportURI", String.format("/%sthickclient/report/%s/recorder", cuId, appId));
            jsonObject.put("config", config);
            // Drops the escaping that JSONObject adds in front of slashes
            return jsonObject.toString().replace("\\", "");
        }

        /**
         * Callable from the page's JavaScript. Returns the context built by the latest successful
         * configure, or null if none has succeeded.
         */
        @JavascriptInterface
        public String getContext() {
            WebViewBridge.getLogger().log('d', context);
            return context;
        }

        public void resetContext() {
            configure(appId, cuid, sessionId, false, false);
        }

        public void updateContext(boolean domRecordingEnabled) {
            configure(appId, cuid, sessionId, true, domRecordingEnabled);
        }

        /**
         * The ids are stored even when building fails; in that case the previous context string
         * stays in place.
         */
        public void configure(String appId, String cuId, String sessionId, boolean recordingEnabled, boolean domRecordingEnabled) {
            try {
                this.appId = appId;
                this.cuid = cuId;
                this.sessionId = sessionId;
                // A placeholder session id is exposed while recording is off
                String context = this.buildContext(appId, cuId, !recordingEnabled ? "11111111-1111-1111-1111-111111111111" : sessionId, recordingEnabled, domRecordingEnabled);
                this.context = context;
            } catch (JSONException e) {
                WebViewBridge.getLogger().logException('e', "failed to build jsContext", e);
            }

        }
    }
}
