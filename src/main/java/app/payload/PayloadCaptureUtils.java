package app.payload;

import java.io.ByteArrayOutputStream;

import logging.Logger;

/**
 * Copies the bytes that pass through a capture stream into its bounded buffer.
 */
public final class PayloadCaptureUtils {

    private PayloadCaptureUtils() {
    }

    /**
     * Appends as much of the given bytes as still fits under maxLength.
     *
     * @return true once the buffer holds maxLength bytes, so capturing is done
     */
    public static boolean captureBytes(byte[] b, int off, int len, int maxLength, ByteArrayOutputStream buffer, Logger log) {
        // Example: with maxLength 10, 8 bytes buffered and len 5, only 2 bytes are written. When
        // room is zero or less, nothing is written.
        int room = maxLength - buffer.size();
        if (room > 0 && len > 0) {
            buffer.write(b, off, Math.min(room, len));
        }
        boolean full = buffer.size() >= maxLength;
        if (full) {
            // This is logged on every call made after the buffer is full, not only on the first
            // one.
            log.log('d', "payload capture reached its limit of %d bytes", maxLength);
        }
        return full;
    }

    /**
     * Appends one byte if there is room under maxLength.
     *
     * @return true once the buffer holds maxLength bytes, so capturing is done
     */
    public static boolean captureByte(int b, int maxLength, ByteArrayOutputStream buffer, Logger log) {
        // A byte that arrives after the buffer is full is dropped without an error.
        if (buffer.size() < maxLength) {
            buffer.write(b);
        }
        return buffer.size() >= maxLength;
    }
}
