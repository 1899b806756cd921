package app.hooks;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.events.ActionType;
import app.monitor.WindowEventListener;
import app.view.ViewBounds;

/**
 * Turns the touches a hooked window dispatches into gestures for the window event listener: a
 * press that stays within the touch slop is a tap, or a long press when held past the long-press
 * timeout; one that moves is a swipe when quick and a scroll otherwise. A second finger ends the
 * gesture unreported.
 */
public class HookCallbacks {
    public static final long SWIPE_MAX_MS = 300L;
    public final WindowEventListener listener;
    /**
     * Set by the first finger down. It is cleared by up, a second finger or cancel, so only
     * single-finger gestures are reported.
     */
    public boolean tracking;
    public float downX;
    public float downY;
    public long downTime;

    public HookCallbacks(WindowEventListener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(View rootView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                // Raw coordinates are screen-relative, so down and up positions compare across
                // views.
                downX = event.getRawX();
                downY = event.getRawY();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                // An up with no tracked down is ignored.
                if (tracking) {
                    tracking = false;
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    listener.onGesture(rootView, classify(rootView, upX, upY, event.getEventTime() - downTime),
                            new ViewBounds(downX, downY), new ViewBounds(upX, upY));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
    }

    public final ActionType classify(View rootView, float upX, float upY, long durationMs) {
        int slop = ViewConfiguration.get(rootView.getContext()).getScaledTouchSlop();
        // Moving no farther than the slop counts as staying put: with a 16 px slop, a 10 px drift
        // is still a tap.
        if (Math.hypot(upX - downX, upY - downY) <= slop) {
            return durationMs >= ViewConfiguration.getLongPressTimeout() ? ActionType.LongPress : ActionType.Tap;
        }
        // At the boundary, 300 ms is a swipe and 301 ms a scroll.
        return durationMs <= SWIPE_MAX_MS ? ActionType.Swipe : ActionType.Scroll;
    }
}
