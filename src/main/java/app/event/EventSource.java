package app.event;

/**
 * An event waiting in a queue to be uploaded.
 */
public interface EventSource {

    /**
     * Typed as Object, so callers must not assume a particular key type.
     */
    Object getId();

    /** Bytes this event adds to an upload. */
    int getSize();

    void setBatchEnabled(boolean batchEnabled);
}
