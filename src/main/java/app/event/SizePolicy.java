package app.event;

import java.util.Collection;

/**
 * Decides how many events, counted from the head of a queue, go into one batch.
 */
public interface SizePolicy {

    /**
     * Events arrive head first; MemoryEventQueue caps the result at the queue length.
     */
    int countEventsFitting(Collection events);
}
