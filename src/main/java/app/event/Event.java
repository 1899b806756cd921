package app.event;

import app.events.EventKind;

/**
 * One event row: its JSON description (or the stored, encrypted bytes) and its snapshot.
 */
public interface Event extends EventSource {

    /**
     * True for a row read back still encrypted; then getDesc() is null and the metadata holds the
     * stored bytes.
     */
    boolean isEncrypted();

    EventKind getEventType();

    String getStorageKey();

    String getCorrelationId();

    /** The key id the event's fields were encrypted with. */
    String getEncryption();

    String getIntegrationId();

    int getBatchCount();

    int[] getSendStates();

    String getSessionId();

    /** The plain event JSON; null for a row read back encrypted. */
    String getDesc();

    byte[] getMetadataPayload();

    int getEventNumber();

    VisualPayload getVisualPayload();

    /**
     * The size keeps counting the payload until commitModelData() is called.
     */
    void clearVisualPayload();

    /** Computes the size again after the payload changed. */
    void commitModelData();
}
