package app.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A thread-safe, unbounded in-memory queue; it keeps nothing across processes.
 */
public class MemoryEventQueue implements EventQueue {

    /**
     * The head holds the oldest event; batches are taken from the head and requeued onto it.
     */
    private final LinkedList<EventSource> events = new LinkedList<>();

    @Override
    public synchronized boolean enqueue(EventSource event) {
        events.addLast(event);
        return true;
    }

    @Override
    public synchronized boolean enqueueAll(Iterable<EventSource> newEvents) {
        // The lock is held across the whole loop, so the new events land contiguously.
        for (EventSource event : newEvents) {
            enqueue(event);
        }
        return true;
    }

    @Override
    public synchronized List<EventSource> takeBatch(SizePolicy policy) {
        // The policy sees a snapshot copy. Its count is capped at the queue length, and a zero or
        // negative count gives an empty batch.
        int count = Math.min(policy.countEventsFitting(new ArrayList<>(events)), events.size());
        List<EventSource> batch = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            batch.add(events.removeFirst());
        }
        return batch;
    }

    @Override
    public void drainTo(List target, SizePolicy policy) {
        target.addAll(takeBatch(policy));
    }

    @Override
    public synchronized boolean requeueBatch(List batch) {
        // Adding in reverse keeps the batch's original order at the head, so those events are
        // taken first next time.
        for (int i = batch.size() - 1; i >= 0; i--) {
            events.addFirst((EventSource) batch.get(i));
        }
        return true;
    }

    @Override
    public void removeBatch(SizePolicy policy) {
        // Discards the same head events a takeBatch call would return.
        takeBatch(policy);
    }

    /** Summed on each call, as an event's size drops when its snapshot is cleared. */
    @Override
    public synchronized int getTotalSize() {
        int totalSize = 0;
        for (EventSource event : events) {
            totalSize += event.getSize();
        }
        return totalSize;
    }

    @Override
    public synchronized int size() {
        return events.size();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /** Iterates over a copy, so the queue may change meanwhile. */
    @Override
    public synchronized Iterator<EventSource> iterator() {
        return new ArrayList<>(events).iterator();
    }
}
