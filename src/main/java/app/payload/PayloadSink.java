/*
 * Callback receiving a status code, then payload bytes with real length and truncation.
 */
package app.payload;

public interface PayloadSink {

    void onStatus(final int status);
    void onPayload(final byte[] data, final long realLength, final boolean truncated);
}
