package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import agent.MaskingMode;
import agent.transport.MetadataStore;
import app.agent.AppContextHolder;
import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.deviceinfo.ViewDescription;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.TextInfo;
import app.events.ActionType;
import app.locale.JsonUtils;
import app.metrics.ScreenNameTracker;
import app.monitor.MaskingManager;
import app.navigation.ViewStackManager;
import app.recording.RecorderFactory;
import app.view.ViewBounds;
import masking.SensitiveViewFinder;
import traversal.TraversalConfig;
import views.ViewUtils;

/** Touches and screens through the capture processors: the tapped view's info and the texts kept, masked or not. */
@RunWith(RobolectricTestRunner.class)
public class CaptureChainTest {

    /**
     * Services the processors look up by id through services::get; the ids must be the ones they
     * ask for.
     */
    private final Map<Integer, Object> services = new HashMap<>();
    private Activity activity;
    private Button buy;
    private TextView secret;
    private TextView pin;
    private MaskingManager manager;
    private ScreenNameTracker screens;
    private SensitiveViewFinder finder;

    @Before
    public void setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(activity);
        label.setText("Welcome");
        buy = new Button(activity);
        buy.setText("Buy");
        buy.setOnClickListener(v -> { });
        secret = new TextView(activity);
        secret.setText("Balance 100");
        secret.setOnClickListener(v -> { });
        EditText input = new EditText(activity);
        input.setText("4111");
        pin = new TextView(activity);
        // A numeric password input type on a TextView; its digits must stay out of a tap's
        // description.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("2580");
        pin.setOnClickListener(v -> { });
        // Fixed 300x80 cells stacked vertically, so a tap at one view's centre falls on that view
        // alone.
        for (View view : new View[] {label, buy, secret, input, pin}) {
            root.addView(view, new ViewGroup.LayoutParams(300, 80));
        }
        activity.setContentView(root);
        // Runs the pending layout so the views have bounds before their centres are taken.
        ShadowLooper.idleMainLooper();

        ViewStackManager stack = ViewStackManager.getInstance();
        stack.onActivityChanged(activity);
        // Answers getMetadataOrDefault with its default argument and every other call with null,
        // so metadata lookups fall back to their defaults.
        MetadataStore metadata = (MetadataStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MetadataStore.class}, (proxy, method, args) ->
                        method.getName().equals("getMetadataOrDefault") ? args[1] : null);
        screens = new ScreenNameTracker(null, stack, null, true, metadata);
        manager = new MaskingManager(activity, TraversalConfig.getInstance().getViewTraverser());
        // Only secret is marked: its text must be masked in taps and left out of the screen's
        // texts.
        manager.applyVisibilityFlags(secret, MaskingMode.builder().build());
        FeatureCapabilities features = new FeatureCapabilities();
        // Content capture is switched on; masking info is off.
        features.applyConfig(new MapConfiguration(JsonUtils.parseJsonToMap(
                "{\"features\":{\"contentCapture\":true,\"maskingInfo\":false}}"), 0));
        services.put(2, stack);
        services.put(3, metadata);
        services.put(7, manager);
        services.put(12, features);
        services.put(16, RecorderFactory.create());
        services.put(28, screens);
        services.put(32, (app.agent.KeyValueSink) (k, v) -> { });
        // Built on the same masking manager, so the finder sees the flags set on secret.
        finder = new SensitiveViewFinder(TraversalConfig.getInstance().getViewTraverser(), manager, new HashMap(),
                (k, v) -> { });
    }

    private EventRecord record(ActionType action, View at) {
        EventRecord record = new EventRecord();
        record.setActionType(action);
        // The decor view is the root the processors search from.
        record.setInputView(activity.getWindow().getDecorView());
        ScreenNameTracker.ScreenNamesState state = screens.getScreenNamesState();
        record.setScreenNames(state);
        // The screen rules come from the same state set on the record, so both describe one
        // screen.
        record.setScreenRules(manager.getScreenRules(state));
        if (at != null) {
            // The gesture starts at the view's centre, the point the hit test uses.
            Point centre = ViewUtils.getCenter(at);
            record.setGestureStart(new ViewBounds(centre.x, centre.y));
        }
        return record;
    }

    private JSONObject tap(View view) throws Exception {
        // A new chain per tap: gestures find the hit view, view info reads it, and the last link
        // writes the ViewDescription returned here.
        GestureProcessor gestures = new GestureProcessor(services::get, null,
                TraversalConfig.getInstance().getGestureTraverser(), RecorderFactory.create());
        ViewInfoFeature viewInfo = new ViewInfoFeature(services::get, TraversalConfig.getInstance().getViewInfoTraverser(),
                TraversalConfig.getInstance().getViewTraverser(), finder, false, false);
        gestures.setNext(viewInfo);
        viewInfo.setNext(new ViewDescriptionProcessor(new java.util.concurrent.atomic.AtomicBoolean()));
        EventRecord record = record(ActionType.Tap, view);
        gestures.execute(EventTypes.EventType.Touch, record);
        assertEquals(view, record.getHitView());
        return ((ViewDescription) record.getContentInfo()).toJson();
    }

    @Test
    public void aTapNamesTheTappedViewUnlessItIsSensitive() throws Exception {
        JSONObject open = tap(buy);
        assertEquals("Buy", open.getString("text"));
        assertEquals("Buy", open.getString("visualName"));

        JSONObject masked = tap(secret);
        assertEquals("*****", masked.getString("value"));
        assertFalse(masked.toString(), masked.toString().contains("Balance"));

        // A numeric password field hides its digits too.
        masked = tap(pin);
        assertFalse(masked.toString(), masked.toString().contains("2580"));
    }

    @Test
    public void aTapOnANarrowViewAtTheRightPicksThatViewNotANearbyOne() throws Exception {
        // A 40-wide view pinned to the right edge, with a button placed just left of it by a 40
        // right margin.
        FrameLayout root = new FrameLayout(activity);
        TextView side = new TextView(activity);
        side.setOnClickListener(v -> { });
        root.addView(side, new FrameLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        FrameLayout wrapper = new FrameLayout(activity);
        FrameLayout.LayoutParams near = new FrameLayout.LayoutParams(100, 80, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        near.rightMargin = 40;
        wrapper.addView(new Button(activity), near);
        // The wrapper fills the root and is added after side, so it lies over it; the tap must
        // still resolve to side, which tap() asserts.
        root.addView(wrapper);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        tap(side);
    }

    @Test
    public void aScreenKeepsTheTextsOfItsOpenViewsOnly() {
        TextCaptureProcessor capture = new TextCaptureProcessor(finder, TraversalConfig.getInstance().getViewTraverser(),
                services::get);
        EventRecord record = record(ActionType.Activity, null);
        capture.process(record, EventTypes.EventType.Activity);
        List<String> texts = new ArrayList<>();
        // The texts kept for the screen come back through getHiddenElements.
        for (Object info : record.getHiddenElements()) {
            texts.add(((TextInfo) info).getText());
        }
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertTrue(texts.toString(), texts.contains("Buy"));
        assertFalse(texts.toString(), texts.contains("Balance 100"));
        // The EditText's content is not kept either.
        assertFalse(texts.toString(), texts.contains("4111"));
        assertTrue(record.isFlagged());
    }
}
