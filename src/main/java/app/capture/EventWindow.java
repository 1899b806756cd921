package app.capture;

import android.graphics.Rect;
import android.view.View;

import app.event.EventRecord;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

/**
 * A struggle task over a sliding time window of one trigger deque (owned by TriggerEventStore).
 * The current event is already the newest entry when accept runs; the task accepts once the
 * window, after stale entries are dropped, holds at least the trigger count and isAccepted agrees.
 */
public abstract class EventWindow implements StruggleDetector.Task {

    /**
     * Not copied: removing stale entries here changes the store's deque too.
     */
    private final Deque<EventSnapshot> events;
    private final int repeatedActionTrigger;
    private final int triggerTimeframeMs;
    private boolean acceptLimitReached;
    private Integer acceptCounter;

    public EventWindow(Deque events, int repeatedActionTrigger, int triggerTimeframeMs) {
        this.events = events;
        this.repeatedActionTrigger = repeatedActionTrigger;
        this.triggerTimeframeMs = triggerTimeframeMs;
    }

    @Override
    public boolean accept(EventRecord e) {
        removeStaleEvents();
        int size = events.size();
        // Counts past the trigger accept too: trigger 3 with 4 events in the window accepts and
        // records 4.
        if (size >= repeatedActionTrigger && isAccepted()) {
            acceptCounter = size;
            // the first time the window fills up; later events in the same window only count on
            acceptLimitReached = size == repeatedActionTrigger;
            return true;
        }
        return false;
    }

    /** Drops the snapshots that are older than the newest one by more than the time frame. */
    public void removeStaleEvents() {
        // getLast would throw NoSuchElementException on an empty deque.
        if (events.isEmpty()) {
            return;
        }
        // Newest at 10000 ms with a 3000 ms frame: entries before 7000 go, one at exactly 7000
        // stays.
        long oldestKept = events.getLast().getTime() - triggerTimeframeMs;
        for (Iterator<EventSnapshot> it = events.iterator(); it.hasNext(); ) {
            if (it.next().getTime() < oldestKept) {
                it.remove();
            }
        }
    }

    public Deque<EventSnapshot> getEvents() {
        return events;
    }

    /**
     * Subclasses override this to add a condition to the count; here the count alone decides.
     */
    public boolean isAccepted() {
        return true;
    }

    public boolean isAcceptLimitReached() {
        return acceptLimitReached;
    }

    public Integer getAcceptCounter() {
        return acceptCounter;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[trigger=%d, timeframeMs=%d]", repeatedActionTrigger, triggerTimeframeMs);
    }

    /** What a window keeps of one event: its time, the view it hit and that view's screen rect. */
    public static class EventSnapshot {
        private final long time;
        private final WeakReference<View> view;
        private final Rect bounds;

        public EventSnapshot(EventRecord record) {
            long t = record.getDurationMs();
            // A zero or negative value falls back to the wall clock when the snapshot is made.
            this.time = t > 0 ? t : System.currentTimeMillis();
            View hit = record.getHitView();
            // Weak, so a snapshot never keeps the view alive; getView may then return null.
            this.view = new WeakReference<>(hit);
            this.bounds = new Rect();
            if (hit != null) {
                int[] location = new int[2];
                hit.getLocationOnScreen(location);
                // A 100×40 view at screen point (20, 300) gives Rect(20, 300, 120, 340).
                bounds.set(location[0], location[1], location[0] + hit.getWidth(), location[1] + hit.getHeight());
            }
        }

        public View getView() {
            return view.get();
        }

        public Rect getBounds() {
            return bounds;
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "EventSnapshot{" + time + ", " + bounds + "}";
        }
    }
}
