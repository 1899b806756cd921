package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.MapConfiguration;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.events.ActionType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StruggleDetectorTest {

    private StruggleDetector detector;
    private Button listened;
    private Button silent;
    private ImageView matrixImage;
    private View plain;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        listened = new Button(activity);
        listened.setOnClickListener(v -> { });
        silent = new Button(activity);
        matrixImage = new ImageView(activity);
        matrixImage.setScaleType(ImageView.ScaleType.MATRIX);
        plain = new View(activity);
        for (View v : new View[]{listened, silent, matrixImage, plain}) {
            root.addView(v, new LinearLayout.LayoutParams(200, 80));
        }
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // A fresh detector per test, so tap and tilt windows start empty.
        detector = new StruggleDetector(null);
    }

    private static EventRecord event(ActionType action, View hit) {
        EventRecord record = new EventRecord();
        record.setActionType(action);
        record.setHitView(hit);
        return record;
    }

    /** The struggle the detector attached, as sent: "type:count:limitReached", or null. */
    private String run(EventType type, ActionType action, View hit) {
        return run(type, action, hit, 0);
    }

    /** As above, for an event stamped at the given time when it happened. */
    private String run(EventType type, ActionType action, View hit, long time) {
        EventRecord record = event(action, hit);
        record.setDurationMs(time);
        detector.process(record, type);
        if (record.getContextInfo() == null) {
            return null;
        }
        org.json.JSONObject json = record.getContextInfo().toJson();
        // A struggle without a count reads "null" here, as with dead clicks and zoom.
        return json.optString("type") + ":" + json.opt("count") + ":" + json.optBoolean("limitReached");
    }

    private void configure(String struggle, Map<String, Object> values) {
        Map<String, Object> root = new HashMap<>();
        root.put("struggles", Collections.singletonMap(struggle, values));
        detector.applyConfig(new MapConfiguration(root, 0));
    }

    @Test
    public void repeatedTapsOnTheSameButtonAreARageClick() {
        assertNull(run(EventType.Touch, ActionType.Tap, listened));
        assertNull(run(EventType.Touch, ActionType.Tap, listened));
        // With the default settings the third tap on the same view makes a rage click.
        assertEquals("rageClick:3:true", run(EventType.Touch, ActionType.Tap, listened));
        // the window is not cleared: a fourth tap counts on without reaching the limit again
        assertEquals("rageClick:4:false", run(EventType.Touch, ActionType.Tap, listened));
    }

    @Test
    public void tapsOnDifferentViewsOrAcrossAScreenChangeAreNoRageClick() {
        run(EventType.Touch, ActionType.Tap, listened);
        run(EventType.Touch, ActionType.Tap, listened);
        // A tap on another view breaks the run; a new detector then keeps these taps out of the
        // second case.
        assertNull(run(EventType.Touch, ActionType.Tap, plain));

        detector = new StruggleDetector(null);
        run(EventType.Touch, ActionType.Tap, listened);
        run(EventType.Touch, ActionType.Tap, listened);
        // A screen change clears the taps counted so far.
        run(EventType.Activity, ActionType.Activity, null);
        assertNull(run(EventType.Touch, ActionType.Tap, listened));
    }

    @Test
    public void tapsOutsideTheTimeFrameAreDropped() {
        // the window measures when the taps happened, not when they are processed
        Map<String, Object> rage = new HashMap<>();
        // With a 100 ms window the tap at 1150 drops 1000 and 1010 (over 100 ms old), so the count
        // restarts: 1150, 1160, then 1170 makes three.
        rage.put("triggerTimeframeMs", 100);
        configure("rageClick", rage);
        run(EventType.Touch, ActionType.Tap, listened, 1000);
        run(EventType.Touch, ActionType.Tap, listened, 1010);
        assertNull(run(EventType.Touch, ActionType.Tap, listened, 1150));
        assertNull(run(EventType.Touch, ActionType.Tap, listened, 1160));
        assertEquals("rageClick:3:true", run(EventType.Touch, ActionType.Tap, listened, 1170));
    }

    @Test
    public void aButtonWithoutListenerGivesADeadClickFirst() {
        // A button without a click listener is a dead click; a plain view without one is not.
        assertEquals("deadClick:null:true", run(EventType.Touch, ActionType.Tap, silent));
        assertNull(run(EventType.Touch, ActionType.Tap, plain));
    }

    @Test
    public void zoomIsReportedUnlessTheViewZoomsItself() {
        assertEquals("zoom:null:true", run(EventType.Touch, ActionType.ZoomIn, plain));
        // An ImageView with a MATRIX scale type zooms itself, so its zoom is not reported.
        assertNull(run(EventType.Touch, ActionType.ZoomOut, matrixImage));
    }

    @Test
    public void tiltsCountInTheirOwnWindow() {
        // The screen change does not reset tilts: the third tilt still reaches the limit of three.
        assertNull(run(EventType.Tilt, ActionType.Tilt, null));
        run(EventType.Activity, ActionType.Activity, null);
        assertNull(run(EventType.Tilt, ActionType.Tilt, null));
        assertEquals("tooManyTilts:3:true", run(EventType.Tilt, ActionType.Tilt, null));
    }

    @Test
    public void aDisabledStruggleIsNotDetected() {
        configure("rageClick", Collections.singletonMap("enabled", false));
        run(EventType.Touch, ActionType.Tap, listened);
        run(EventType.Touch, ActionType.Tap, listened);
        assertNull(run(EventType.Touch, ActionType.Tap, listened));
    }
}
