package app.reports;

/**
 * Takes back the events that the database crawler reads from the disk backup.
 */
public interface EventStore {

    /** Puts a chunk of stored events back into the event queue; false when it was refused. */
    boolean enqueueChunk(Iterable events);

    /**
     * Called when crawling the disk backup throws.
     */
    void onCrawlingFailure();

    boolean isBatchReporting();
}
