package app.event;

import app.events.EventKind;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * An event built from a record (its description is plain JSON) or read back from storage (its
 * metadata is the stored, encrypted bytes).
 */
public class EventImpl implements Event {

    /** Numbers the events built in this process; PRIMARY KEY (session, counter) needs it unique. */
    private static int counter;
    /** Set once snapshots are turned off: events built afterwards carry none. */
    private static boolean noVisualPayload;

    private final String sessionId;
    private final EventKind eventType;
    private final int eventNumber;
    private final String desc;
    private final byte[] metadata;
    private final String storageKey;
    private final String correlationId;
    private final String encryption;
    private final int batchCount;
    private final String integrationId;
    private final boolean encrypted;
    private final int[] sendStates;
    private VisualPayload visualPayload;
    private boolean batchEnabled;
    private int size;

    /** A row read back from storage. */
    public EventImpl(String sessionId, EventKind eventType, byte[] metadata, VisualPayload visualPayload,
                     int eventNumber, String storageKey, String correlationId, String encryption,
                     int batchCount, String integrationId, boolean encrypted, int[] sendStates)
            throws JSONException {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.metadata = metadata;
        // Only a plain row gets a desc; an encrypted row or one without metadata leaves it null.
        this.desc = encrypted || metadata == null ? null : new String(metadata, StandardCharsets.UTF_8);
        this.visualPayload = visualPayload;
        this.eventNumber = eventNumber;
        this.storageKey = storageKey;
        this.correlationId = correlationId;
        this.encryption = encryption;
        this.batchCount = batchCount;
        this.integrationId = integrationId;
        this.encrypted = encrypted;
        this.sendStates = sendStates;
        // The size is fixed here and changes only when commitModelData() runs again.
        commitModelData();
    }

    /** An event built from a record; it takes the next event number. */
    public EventImpl(String sessionId, EventKind eventType, UUID correlationId, String desc,
                     VisualPayload visualPayload, String encryption, String integrationId) {
        // The counter advances even when there is no correlation id; a null id stays null.
        this(eventType, nextEventNumber(), desc, sessionId, visualPayload,
                correlationId == null ? null : correlationId.toString(), encryption, integrationId);
    }

    /** A DOM event: its name is its correlation id. */
    public EventImpl(EventKind eventType, String name, int sequenceNumber, String desc, String sessionId,
                     VisualPayload visualPayload, Map attributes) {
        // A DOM event keeps the sequence number it was given and does not advance the counter.
        this(eventType, sequenceNumber, desc, sessionId, visualPayload, name, null, null);
    }

    private EventImpl(EventKind eventType, int eventNumber, String desc, String sessionId,
                      VisualPayload visualPayload, String correlationId, String encryption,
                      String integrationId) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.eventNumber = eventNumber;
        this.desc = desc;
        this.metadata = null;
        // Checked only at construction: disabling snapshots later leaves the payloads of events
        // already built in place.
        this.visualPayload = noVisualPayload ? null : visualPayload;
        this.storageKey = null;
        this.correlationId = correlationId;
        this.encryption = encryption;
        this.batchCount = 0;
        this.integrationId = integrationId;
        this.encrypted = false;
        this.sendStates = null;
        commitModelData();
    }

    /**
     * Synchronized with the other static methods, so two threads never get the same number.
     */
    private static synchronized int nextEventNumber() {
        return ++counter;
    }

    /** Snapshots are off: events built from now on drop their visual payload. */
    public static synchronized void disableVisualPayloads() {
        noVisualPayload = true;
    }

    /** A new start numbers its events from the beginning and takes snapshots again. */
    public static synchronized void resetCounters() {
        // Numbers start again at 1, so (session, counter) stays unique only if the session changes
        // with the reset.
        counter = 0;
        noVisualPayload = false;
    }

    @Override
    public Object getId() {
        return eventNumber;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setBatchEnabled(boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public EventKind getEventType() {
        return eventType;
    }

    @Override
    public String getStorageKey() {
        return storageKey;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public String getEncryption() {
        return encryption;
    }

    @Override
    public String getIntegrationId() {
        return integrationId;
    }

    @Override
    public int getBatchCount() {
        return batchCount;
    }

    @Override
    public int[] getSendStates() {
        return sendStates;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public byte[] getMetadataPayload() {
        // Stored bytes win over the description, so a row read back returns exactly what was
        // stored.
        if (metadata != null) {
            return metadata;
        }
        // Encoded on every call, so each call returns a new array.
        return desc == null ? null : desc.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int getEventNumber() {
        return eventNumber;
    }

    @Override
    public VisualPayload getVisualPayload() {
        return visualPayload;
    }

    @Override
    public void clearVisualPayload() {
        visualPayload = null;
    }

    @Override
    public void commitModelData() {
        byte[] payload = getMetadataPayload();
        // Example: 200 bytes of JSON and a 1,000-byte snapshot give 1,200; with neither the size
        // is 0.
        size = (payload == null ? 0 : payload.length) + (visualPayload == null ? 0 : visualPayload.getSize());
    }
}
