package app.events;

import android.util.Pair;

import agent.FlushHandler;

import app.config.ConfigSubscriber;
import app.event.EventRecord;
import app.event.EventSource;

import java.util.List;
import java.util.Map;

/**
 * The agent's event queue: takes records in, hands batches out for upload and learns how each
 * upload went.
 */
public interface BatchSource extends ConfigSubscriber {

    void addEvent(EventRecord record);

    List<EventSource> nextEventsBulk();

    Pair<List<EventSource>, Map<String, Object>> nextEventsPaired();

    /**
     * Reports how an upload went; the duration is in milliseconds.
     */
    void updateDispatchResult(boolean success, int handledCount, int durationMs);

    /** Keeps what is queued, with the crash record last, before the process ends. */
    void onApplicationTerminate(EventRecord crash);

    /**
     * Whether events are grouped into batches for upload.
     */
    boolean isBatchingEnabled();

    /** Sends every queued and stored event of the session now; the callback hears the outcome once. */
    boolean flush(String storageName, FlushHandler.FlushCallback callback);
}
