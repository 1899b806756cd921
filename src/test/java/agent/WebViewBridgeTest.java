package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.webkit.WebView;

import agent.transport.MetadataStore;
import agent.transport.ServiceMetadataStore;
import app.config.MapConfiguration;
import app.device.DomInfoProvider;
import app.errors.EventError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    private final Map<String, Object> metadata = new HashMap<>();
    private final DomInfoProvider sessions = new DomInfoProvider();
    private WebViewBridge bridge;

    @Before
    public void setUp() {
        // Tracking needs isHybridMode; the last test turns it off to see a refusal.
        metadata.put("isHybridMode", true);
        metadata.put("monitorSession", true);
        metadata.put("appid", "7");
        metadata.put("CUID", "abc");
        bridge = new WebViewBridge();
    }

    private void start() {
        MetadataStore store = new ServiceMetadataStore(RuntimeEnvironment.getApplication(), Object.class, metadata);
        // Components are looked up by id. 22 gives the session provider, 3 the metadata store, and
        // any other id null.
        bridge.onAgentStarted(id -> id == 22 ? sessions : id == 3 ? store : null);
    }

    private static WebView webView(boolean javaScript) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.getSettings().setJavaScriptEnabled(javaScript);
        return webView;
    }

    @Test
    public void aTrackedWebViewGetsTheBridgeWithTheSessionContext() throws Exception {
        start();
        WebView webView = webView(true);
        assertTrue(bridge.tryTrackView(webView));
        assertSame(bridge.bridge, shadowOf(webView).getJavascriptInterface(WebViewBridge.INTERFACE_NAME));
        assertEquals(1, bridge.getViewCount());
        // A plain View is not a WebView, so it is refused with false rather than an exception.
        assertFalse(bridge.tryTrackView(new View(RuntimeEnvironment.getApplication())));

        JSONObject context = new JSONObject(bridge.bridge.getContext());
        assertEquals(sessions.getSessionId(), context.getString("sessionId"));
        assertTrue(context.getJSONObject("config").getBoolean("recordingEnabled"));
        // The report path is built from the CUID "abc" and the appid "7" in the metadata.
        assertEquals("/abc/thickclient/report/7/recorder", context.getJSONObject("config").getString("mobileReportURI"));

        // without session monitoring the page sees a placeholder session with recording off
        bridge.applyConfig(new MapConfiguration(Collections.emptyMap(), 0));
        context = new JSONObject(bridge.bridge.getContext());
        assertEquals("11111111-1111-1111-1111-111111111111", context.getString("sessionId"));
        assertFalse(context.getJSONObject("config").getBoolean("recordingEnabled"));

        // with monitoring back on the page sees the real session again
        bridge.applyConfig(new MapConfiguration(Collections.singletonMap("monitorSession", true), 0));
        assertEquals(sessions.getSessionId(), new JSONObject(bridge.bridge.getContext()).getString("sessionId"));
    }

    @Test
    public void trackingIsRefusedWithoutJavaScriptHybridModeOrWhenDisabled() {
        start();
        // A WebView with JavaScript off is refused by an EventError, not by false.
        try {
            bridge.tryTrackView(webView(false));
            fail("JavaScript is off");
        } catch (EventError expected) {
        }
        bridge.applyConfig(new MapConfiguration(Collections.singletonMap("disableHybridMode", true), 0));
        try {
            bridge.tryTrackView(webView(true));
            fail("hybrid mode is disabled by configuration");
        } catch (EventError expected) {
        }

        metadata.put("isHybridMode", false);
        // Hybrid mode is read when the agent starts, so a new bridge is started after the metadata
        // changes.
        bridge = new WebViewBridge();
        start();
        try {
            bridge.tryTrackView(webView(true));
            fail("the app did not start in hybrid mode");
        } catch (IllegalStateException | EventError expected) {
            assertTrue(expected instanceof IllegalStateException);
        }
        // None of the refused views is counted.
        assertEquals(0, bridge.getViewCount());
    }
}
