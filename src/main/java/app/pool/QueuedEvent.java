package app.pool;

/**
 * Tracks whether a pooled instance is in its pool (recycled) or handed out.
 */
public class QueuedEvent {
    /**
     * Volatile, so a flag set by one thread is seen by the others.
     */
    private volatile boolean recycled;

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public boolean isRecycled() {
        return recycled;
    }
}
