package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import app.events.ActionType;
import app.hooks.HookCallbacks;
import app.view.ViewBounds;
import window.hook.HookConfig;
import window.hook.ViewChecker;
import window.hook.WindowHookManager;
import window.hook.WindowManagerReflector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowHooksTest {
    private final List<ActionType> gestures = new ArrayList<>();
    private final List<ViewBounds> ends = new ArrayList<>();

    /**
     * Each event is recycled after dispatch, so the same instance is never sent twice.
     */
    private void touch(View root, int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aHookedWindowTurnsItsTouchesIntoGestures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = activity.getWindow();
        View root = window.getDecorView();
        WindowHookManager hooks = new WindowHookManager();
        HookCallbacks callbacks = new HookCallbacks((rootView, type, start, end) -> {
            // Callbacks must report the decor view as the root.
            assertSame(root, rootView);
            gestures.add(type);
            ends.add(end);
        });
        assertTrue(hooks.hookWindow(window, callbacks));
        // Hooking the same window again is refused and returns false.
        assertFalse("hooked once", hooks.hookWindow(window, callbacks));

        long t = SystemClock.uptimeMillis();
        // Tap: released after 50 ms having moved 1 pixel.
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_UP, t, t + 50, 11, 11);
        long slow = ViewConfiguration.getLongPressTimeout() + 100;
        // Long press: held past the long-press timeout without moving.
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_UP, t, t + slow, 10, 10);
        // Swipe: 390 pixels down in 100 ms.
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_UP, t, t + 100, 10, 400);
        // Scroll: 390 pixels sideways over a full second.
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_UP, t, t + 1000, 400, 10);
        // A cancelled press is no gesture.
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_CANCEL, t, t + 10, 10, 10);
        // The up after a cancel produces nothing either.
        touch(root, MotionEvent.ACTION_UP, t, t + 20, 10, 10);

        List<ActionType> expected = new ArrayList<>();
        expected.add(ActionType.Tap);
        expected.add(ActionType.LongPress);
        expected.add(ActionType.Swipe);
        expected.add(ActionType.Scroll);
        assertEquals(expected, gestures);
        // The swipe's end point keeps its final y of 400.
        assertEquals(400f, ends.get(2).getY(), 0.5f);

        hooks.unhookWindow(window);
        // Unhooking puts the activity back as the window callback, so later touches add no
        // gesture.
        assertSame(activity, window.getCallback());
        touch(root, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(root, MotionEvent.ACTION_UP, t, t + 50, 10, 10);
        assertEquals(4, gestures.size());
    }

    @Test
    public void screenCallsReachOnlyScreenListenersAndAFailingOneDoesNotStopTheRest() {
        List<String> calls = new ArrayList<>();
        ListenerRegistry registry = new ListenerRegistry();
        // One class serves both listener types; the failing instance throws on load begin.
        class Screens implements ActivityStopListener, ScreenEventListener {
            final boolean fail;

            Screens(boolean fail) {
                this.fail = fail;
            }

            public void onScreenLoadBegin(String s) {
                if (fail) {
                    throw new IllegalStateException();
                }
                calls.add("begin " + s);
            }

            public void onScreenLoaded(String s) {
                calls.add("loaded " + s);
            }

            public void onScreenUnload(String s) {
                calls.add("unload " + s);
            }
        }
        Screens ok = new Screens(false);
        registry.addListener(new Screens(true));
        // A listener without screen methods must get no screen calls.
        registry.addListener(new ActivityStopListener() {
        });
        // Registered twice: loaded and unload reach it twice.
        registry.addListener(ok);
        registry.addListener(ok);
        registry.notifyScreenLoadBegin("A");
        registry.notifyScreenLoaded("A");
        registry.notifyScreenUnload("A");
        registry.removeListener(ok);
        // After removal no call for B is recorded.
        registry.notifyScreenLoadBegin("B");
        assertEquals("[begin A, loaded A, loaded A, unload A, unload A]", calls.toString());
    }

    @Test
    public void theMonitorHooksTheOpenWindowsWhenTheAgentStartsAndUnhooksThemAtStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> seen = new ArrayList<>();
        HookConfig config = new HookConfig(new HookCallbacks((root, type, start, end) -> gestures.add(type)), null,
                new ViewChecker(view -> seen.add(view), true), true, true);
        WindowMonitor monitor = new WindowMonitor(null, config, new WindowManagerReflector(), null,
                new WindowHookManager(), null, null, null, null, null);
        // Starting hooks windows that are already open and passes their decor views to the
        // checker.
        monitor.onAgentStarted(null);
        assertNotNull(WindowHookManager.hookOf(activity.getWindow().getCallback()));
        assertTrue(seen.contains(activity.getWindow().getDecorView()));
        monitor.onAgentStopped();
        // Stopping unhooks them and puts the activity back as the callback.
        assertSame(activity, activity.getWindow().getCallback());
    }
}
