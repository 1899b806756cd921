package app.event;

import java.util.List;

/**
 * Holds the records that arrive before the queue takes them in.
 */
public interface SessionListener {

    /**
     * Called for each new record; the record stays held until drainTo takes it.
     */
    void onEvent(EventRecord record);

    /** Moves every held record to the end of out. */
    void drainTo(List<EventRecord> out);

    /** How many records are held. */
    int getCount();

    /** Whether held events may be written to disk. */
    boolean isEnabled();
}
