package traversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.capture.GestureProcessor;
import app.event.EventRecord;
import app.events.ActionType;
import app.event.EventTypes;
import app.exception.InvalidDialogException;
import app.recording.RecorderFactory;
import app.view.ViewBounds;
import masking.PathTracker;
import masking.SelectorSettings;
import views.ViewUtils;

/** The walks the gesture, text, masking and clickmap jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TraversalTest {

    private static ViewGroup.LayoutParams size(int w, int h) {
        return new ViewGroup.LayoutParams(w, h);
    }

    /** root(LinearLayout) > [label(TextView), box(FrameLayout) > [button(Button)]], laid out on screen. */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout root = new LinearLayout(activity);
    private final TextView label = new TextView(activity);
    private final FrameLayout box = new FrameLayout(activity);
    private final Button button = new Button(activity);

    /**
     * Builds the tree and idles the main looper so a layout pass gives every view its size and
     * position on screen.
     */
    private void layOut() {
        root.setOrientation(LinearLayout.VERTICAL);
        label.setText("Title");
        label.setContentDescription("title");
        button.setText("Buy");
        // Only the button has a listener, so it is the clickable view.
        button.setOnClickListener(v -> { });
        box.addView(button, size(200, 100));
        root.addView(label, size(400, 100));
        root.addView(box, size(400, 300));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Records each visited path in order. A view named in answers gets that result, and any other
     * view gets Continue.
     */
    private static class Recorder extends ViewTraverser.ViewVisitor {
        final List<String> paths = new ArrayList<>();
        final Map<View, ViewTraverser.VisitResult> answers = new HashMap<>();

        @Override
        public ViewTraverser.TraversalContext getTraversalContext() {
            return ViewTraverser.TraversalContext.ContextBuilder.create().enableDependentViews().build();
        }

        @Override
        public ViewTraverser.VisitResult visit(String path, String name, Object node) {
            paths.add(path);
            ViewTraverser.VisitResult answer = answers.get(node);
            return answer == null ? ViewTraverser.VisitResult.Continue : answer;
        }
    }

    @Test
    public void topDownGivesRootFirstPathsAndObeysIgnoreChildrenAndStop() {
        layOut();
        ViewTraverser walker = TraversalConfig.getInstance().getViewTraverser();

        Recorder all = new Recorder();
        walker.traverse(root, all);
        // Visited in order: root, label, box, button.
        assertEquals(4, all.paths.size());
        // A child's path extends its parent's (the clickmap's picker rule reads it so).
        assertTrue(all.paths.get(3), all.paths.get(3).startsWith(all.paths.get(2)));
        // The label carries the content description "title", and its path shows it.
        assertTrue(all.paths.get(1), all.paths.get(1).contains("title"));

        Recorder pruned = new Recorder();
        pruned.answers.put(box, ViewTraverser.VisitResult.IgnoreChildren);
        walker.traverse(root, pruned);
        // IgnoreChildren on box skips only the button: root, label, box.
        assertEquals(3, pruned.paths.size());

        Recorder stopped = new Recorder();
        stopped.answers.put(label, ViewTraverser.VisitResult.Stop);
        walker.traverse(root, stopped);
        // Stop at the label ends the whole walk: root, label.
        assertEquals(2, stopped.paths.size());

        // Bottom up: the view, then its parents, until the visitor stops.
        List<View> up = new ArrayList<>();
        TraversalConfig.getInstance().getViewInfoTraverser().traverse(button, new ViewTraverser.SelectorVisitor() {
            @Override
            public ViewTraverser.VisitResult visitView(View view) {
                up.add(view);
                // Stopping at root keeps the walk from climbing past it to the window's own views.
                return view == root ? ViewTraverser.VisitResult.Stop : ViewTraverser.VisitResult.Continue;
            }
        });
        assertEquals(Arrays.asList(button, box, root), up);
    }

    @Test
    public void aManagedPathTakesAndDropsAViewWithNoAnchor() {
        layOut();
        PathTracker tracker = new PathTracker.ViewPathTracker(true, true, false,
                new SelectorSettings(1, Collections.singletonList("id")));
        tracker.pushNode(label);
        // The label has no id, so its path takes the index form.
        assertEquals("[0]", tracker.buildPath());
        tracker.popNode();
        // Popping the only node leaves an empty path.
        assertEquals("", tracker.buildPath());
    }

    @Test
    public void pluginElementMapsAreWalkedThroughTheirChildren() {
        Map<String, Object> text = new HashMap<>();
        text.put("type", "Text");
        text.put("x", 5.0);
        text.put("w", 20.0);
        Map<String, Object> hidden = new HashMap<>();
        hidden.put("type", "Hidden");
        hidden.put("z", Collections.singletonList(text));
        Map<String, Object> top = new HashMap<>();
        top.put("type", "Column");
        top.put("z", Arrays.asList(hidden, text));

        List<String> seen = new ArrayList<>();
        // Keys that a map lacks come through as 0.0. "z" holds the children.
        TraversalConfig.getInstance().getViewTraverser().traverse(top, (type, x, y, w, h, element) -> {
            seen.add(type + ":" + x + "," + y + "," + w + "," + h);
            // Hidden's Text child is never reached, so Text is seen only once, as the second child
            // of top.
            return "Hidden".equals(type) ? ViewTraverser.VisitResult.IgnoreChildren : ViewTraverser.VisitResult.Continue;
        });
        // Expected: Column, then Hidden, then Text at x 5.0 and w 20.0.
        assertEquals(Arrays.asList("Column:0.0,0.0,0.0,0.0", "Hidden:0.0,0.0,0.0,0.0", "Text:5.0,0.0,20.0,0.0"), seen);
    }

    private EventRecord gesture(ActionType action, ViewBounds start, ViewBounds end) {
        EventRecord record = new EventRecord();
        record.setActionType(action);
        // The decor view is the input view, so the hit search covers the whole window.
        record.setInputView(activity.getWindow().getDecorView());
        record.setGestureStart(start);
        record.setGestureEnd(end);
        return record;
    }

    private static ViewBounds centreOf(View view) {
        android.graphics.Point centre = ViewUtils.getCenter(view);
        return new ViewBounds(centre.x, centre.y);
    }

    @Test
    public void tapsAndSwipesFindTheirTargetAndAnEmptySpotIsRejected() throws Exception {
        layOut();
        GestureProcessor gestures = new GestureProcessor(id -> null, null,
                TraversalConfig.getInstance().getGestureTraverser(), RecorderFactory.create());

        EventRecord tap = gesture(ActionType.Tap, centreOf(button), null);
        gestures.process(tap, EventTypes.EventType.Touch);
        assertSame(button, tap.getHitView());

        // The label has no listener, but as the only view under the point it is the target.
        EventRecord onLabel = gesture(ActionType.Tap, centreOf(label), null);
        gestures.process(onLabel, EventTypes.EventType.Touch);
        assertSame(label, onLabel.getHitView());

        // Outside the decor view nothing is hit.
        EventRecord nowhere = gesture(ActionType.Tap, new ViewBounds(-50, -50), null);
        try {
            gestures.process(nowhere, EventTypes.EventType.Touch);
            fail("a tap on no view is an invalid event");
        } catch (InvalidDialogException expected) {
        }

        ScrollView scroll = new ScrollView(activity);
        // A 2000-pixel child in a 300-pixel viewport makes the scroll view scrollable.
        scroll.addView(new TextView(activity), size(400, 2000));
        root.removeView(box);
        root.addView(scroll, size(400, 300));
        // Lays out again so the scroll view has bounds before its centre is read.
        ShadowLooper.idleMainLooper();
        ViewBounds from = centreOf(scroll);
        // Moves 100 pixels straight up from the scroll view's centre.
        EventRecord swipe = gesture(ActionType.Swipe, from, new ViewBounds(from.getX(), from.getY() - 100));
        gestures.process(swipe, EventTypes.EventType.Touch);
        assertSame(scroll, swipe.getHitView());
        assertEquals("uniqueViewGroup", swipe.getProperties().get("viewSet"));
    }
}
