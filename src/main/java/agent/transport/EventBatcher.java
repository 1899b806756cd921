package agent.transport;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.EncryptedConfiguration;
import app.event.BatchSizePolicy;
import app.event.Event;
import app.event.EventImpl;
import app.event.EventSource;
import app.event.SizePolicy;

/**
 * Packs queued events into batch items before upload: neighbouring plain events of one session
 * without a snapshot go into one item (its metadata the JSON array of their descriptions, its
 * num_events_in_batch their count), as many as the batch size limit lets in. Events with a
 * snapshot, encrypted rows and items already packed stay as they are.
 */
public class EventBatcher implements ConfigSubscriber {

    private final EncryptedConfiguration encryption;
    /**
     * Volatile because applyConfig may swap the policy on another thread while batch runs. pack
     * reads the policy afresh for each item.
     */
    private volatile SizePolicy sizePolicy;

    public EventBatcher(EncryptedConfiguration encryption, BatchSizePolicy sizePolicy) {
        this.encryption = encryption;
        this.sizePolicy = sizePolicy;
    }

    public Collection<EventSource> batch(List<EventSource> events) {
        List<EventSource> out = new ArrayList<>(events.size());
        List<Event> run = new ArrayList<>();
        for (EventSource event : events) {
            // A packable event joins the run only while it shares the first event's session. A
            // different session or an unpackable event closes the run.
            if (packable(event) && (run.isEmpty()
                    || ((Event) event).getSessionId().equals(run.get(0).getSessionId()))) {
                run.add((Event) event);
                continue;
            }
            // The run is flushed before the current event is placed, which keeps the output in
            // queue order.
            pack(run, out);
            if (packable(event)) {
                run.add((Event) event);
            } else {
                out.add(event);
            }
        }
        // Flushes the run left open after the last event.
        pack(run, out);
        return out;
    }

    private static boolean packable(EventSource source) {
        if (!(source instanceof Event)) {
            return false;
        }
        Event event = (Event) source;
        // The session id must be non-null here, since batch calls equals on it. Encrypted rows,
        // rows without a description, rows with a snapshot and rows already packed all pass
        // through unchanged.
        return !event.isEncrypted() && event.getDesc() != null && event.getVisualPayload() == null
                && event.getBatchCount() == 0 && event.getSessionId() != null;
    }

    /** Empties the run into out, one item for each stretch the size policy lets in. */
    private void pack(List<Event> run, List<EventSource> out) {
        while (!run.isEmpty()) {
            // Each item takes at least one event, so a policy that fits none still makes progress
            // instead of looping forever. With a run of 5 and a policy that fits 2, the items hold
            // 2, 2 and 1.
            int count = Math.max(1, sizePolicy.countEventsFitting(run));
            List<Event> part = run.subList(0, Math.min(count, run.size()));
            // A single event stays as it is rather than being wrapped as a batch of one.
            out.add(part.size() == 1 ? part.get(0) : packed(part));
            // Clearing the sublist view removes those events from run, which is what ends the
            // loop.
            part.clear();
        }
    }

    private static EventSource packed(List<Event> part) {
        JSONArray descs = new JSONArray();
        for (Event event : part) {
            descs.put(event.getDesc());
        }
        Event first = part.get(0);
        try {
            // The packed item keeps the first event's session, type, number, correlation and
            // integration id. Its payload is the UTF-8 JSON array of all descriptions.
            return new EventImpl(first.getSessionId(), first.getEventType(),
                    descs.toString().getBytes(StandardCharsets.UTF_8), null, first.getEventNumber(), null,
                    first.getCorrelationId(), null, part.size(), first.getIntegrationId(), false, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /** The batch size limit follows eventsBatchSizeLimitBytes. */
    @Override
    public void applyConfig(Config config) {
        sizePolicy = BatchSizePolicy.createFromConfig(config);
    }
}
