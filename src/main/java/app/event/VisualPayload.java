package app.event;

/**
 * Snapshot image bytes; only the first {@code size} bytes of the buffer are valid.
 */
public class VisualPayload {

    /**
     * May be longer than size; readers must stop at size, not at payload.length.
     */
    private final byte[] payload;
    private final int size;

    public VisualPayload(byte[] payload, int size) {
        this.payload = payload;
        this.size = size;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getSize() {
        return size;
    }
}
