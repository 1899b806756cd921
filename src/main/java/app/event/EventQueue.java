package app.event;

import java.util.List;

/**
 * The events waiting for upload, oldest first.
 */
public interface EventQueue extends Iterable<EventSource> {

    /** @return false when the queue refuses the event */
    boolean enqueue(EventSource event);

    /**
     * The result says whether the queue took the events.
     */
    boolean enqueueAll(Iterable<EventSource> events);

    /** Removes and returns the leading events that the policy lets into one batch. */
    List<EventSource> takeBatch(SizePolicy policy);

    /** Moves the leading events that the policy lets into one batch to the end of target. */
    void drainTo(List target, SizePolicy policy);

    /** Puts events back at the head, in their order. */
    boolean requeueBatch(List events);

    /** Drops the leading events that the policy lets into one batch. */
    void removeBatch(SizePolicy policy);

    /** The sum of the events' sizes in bytes. */
    int getTotalSize();

    /**
     * Counts events; getTotalSize() counts bytes.
     */
    int size();

    boolean isPersistent();
}
