package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import agent.FlushHandler;
import collection.CollectionServer;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** WebView tracking, driven as JavaScript drives the SDK: through StoryboardReactModule. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    private CollectionServer server;
    private Activity activity;
    private StoryboardReactModule module;

    @Before
    public void startTheSdk() throws Exception {
        // the manifest points the SDK at the stand-in's port
        // (other runs on this machine may hold the port for a while)
        for (int i = 0; server == null; i++) {
            try {
                server = CollectionServer.fromSettings();
            } catch (java.net.BindException busy) {
                // Gives up after 120 retries spaced 500 ms apart, about a minute, and rethrows the
                // bind failure.
                if (i == 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        // A resumed host activity and the UI manager let trackView resolve a view by its id.
        context.onHostResume(activity);
        context.registerNativeModule(new UIManagerModule(context));
        module = new StoryboardReactModule(context);
        // hybrid tracking on (the module's addabilityTracking), no exclusions, every session recorded
        module.start(server.url("/report"), "1.0", true, false, JavaOnlyArray.of(), false, 100, null);
        // start works asynchronously. Waiting for a running SDK with a session id keeps the test
        // from racing it.
        waitFor(() -> FlushHandler.isRunning() && FlushHandler.getSessionId() != null);
    }

    @After
    public void stop() {
        // Stopping the SDK and the server after each test frees the port and the process-wide
        // state for the next run.
        FlushHandler.stop();
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times, 25 ms apart (about 15 s), idling the main looper each time so
        // posted work runs.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** JavaScript tracks a web view, which gets the SDK's bridge for its page. */
    @Test
    public void aTrackedWebViewGetsTheSessionBridge() throws Exception {
        WebView webView = new WebView(activity);
        // This id serves as the React tag that trackView looks up.
        webView.setId(4242);
        webView.getSettings().setJavaScriptEnabled(true);
        activity.setContentView(webView);
        module.trackView(4242);
        // The bridge is installed through main-looper work.
        ShadowLooper.idleMainLooper();
        Object bridge = shadowOf(webView).getJavascriptInterface(agent.WebViewBridge.INTERFACE_NAME);
        assertNotNull(bridge);
        // the page reads the session context from the bridge
        String context = (String) bridge.getClass().getMethod("getContext").invoke(bridge);
        // The mobile report path carries the report path and version 1.0 that were passed to
        // start.
        assertEquals("/thickclient/report/1.0/recorder", new JSONObject(context).getJSONObject("config").getString("mobileReportURI"));
    }
}
