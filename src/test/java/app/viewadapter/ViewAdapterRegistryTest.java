package app.viewadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.agent.OutOfMemoryHandler;
import app.config.MapConfiguration;
import app.events.AppContext;
import app.events.AppContextImpl;
import app.events.ViewEventInfo;
import app.navigation.ViewStackManager;
import app.scheduler.UiThreadExecutorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewAdapterRegistryTest {

    private final List<ViewEventInfo> signals = new ArrayList<>();
    private final List<String> pageEvents = new ArrayList<>();
    private View pageEventView;
    private Activity activity;
    private EditText editText;
    private WebView webView;
    private WebViewClient appClient;
    private ViewAdapterRegistry registry;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        editText = new EditText(activity);
        webView = new WebView(activity);
        appClient = new WebViewClient();
        webView.setWebViewClient(appClient);
        root.addView(editText);
        root.addView(webView);
        activity.setContentView(root);
        // Runs the pending main-looper work so the layout is attached before the registry walks
        // it.
        ShadowLooper.idleMainLooper();

        AppContextImpl bus = new AppContextImpl();
        bus.onAgentStarted(null);
        bus.addListener(signals::add);
        registry = new ViewAdapterRegistry(bus, new UiThreadExecutorImpl(new OutOfMemoryHandler(bus)),
                (json, view) -> {
                    pageEvents.add(json);
                    pageEventView = view;
                }, ViewStackManager.getInstance());
    }

    @Test
    public void webViewsGetTheProxyClientAndTheJavaScriptBridge() {
        registry.onActivityResumed(null, activity, "Main");
        ShadowLooper.idleMainLooper();
        WebViewClient installed = shadowOf(webView).getWebViewClient();
        // The registry installs its own proxy client in place of the app's.
        assertFalse(installed == appClient);
        // Calling the installed client directly plays the page finishing loading.
        installed.onPageFinished(webView, "https://page.test/");

        // The bridge is registered under this interface name, and pages reach it by that name.
        WebViewAdapter.JsBridge bridge = (WebViewAdapter.JsBridge) shadowOf(webView).getJavascriptInterface("eyeViewJsBridge");
        assertNotNull(bridge);
        bridge.onEvent("{\"type\":\"click\"}");
        // A null event is dropped, so only the click reaches pageEvents.
        bridge.onEvent(null);
        assertEquals(Collections.singletonList("{\"type\":\"click\"}"), pageEvents);
        assertSame(webView, pageEventView);

        // a web view is adapted once
        registry.onActivityResumed(null, activity, "Main");
        ShadowLooper.idleMainLooper();
        // The same client instance shows that the second resume did not wrap the web view again.
        assertSame(installed, shadowOf(webView).getWebViewClient());
    }

    @Test
    public void leavingAnEditedFieldReportsItsFocusTime() {
        registry.onActivityResumed(null, activity, "Main");
        View.OnFocusChangeListener listener = editText.getOnFocusChangeListener();
        listener.onFocusChange(editText, true);
        listener.onFocusChange(editText, false);
        // Focus gained and lost with no text typed reports nothing.
        assertTrue("no text typed, nothing reported", signals.isEmpty());

        listener.onFocusChange(editText, true);
        editText.setText("hello");
        listener.onFocusChange(editText, false);
        // Typing between focus and blur yields exactly one ViewFocusedChanged carrying a
        // FocusTime.
        assertEquals(1, signals.size());
        assertSame(AppContext.EventType.ViewFocusedChanged, signals.get(0).getEventType());
        assertNotNull(signals.get(0).getProperty("FocusTime"));
    }

    @Test
    public void anEditTextIsAdaptedThoughAViewBeforeItSharesItsSimpleName() {
        LinearLayout root = (LinearLayout) editText.getParent();
        // Anonymous subclasses of View and EditText share a simple name. The View comes first, and
        // the EditText after it must still be adapted as an EditText.
        root.addView(new View(activity) { }, 0);
        EditText pin = new EditText(activity) { };
        root.addView(pin);
        registry.onActivityResumed(null, activity, "Main");
        assertNotNull(pin.getOnFocusChangeListener());
    }

    @Test
    public void excludingSetTextRemovesTheEditTextAdapter() {
        // Excluding the SetText action leaves edit texts without the focus listener.
        registry.applyConfig(new MapConfiguration(Collections.singletonMap("excludedActions", Arrays.asList("SetText")), 0));
        registry.onActivityResumed(null, activity, "Main");
        assertEquals(null, editText.getOnFocusChangeListener());
    }
}
