package app.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Logger;
import logging.LoggerFactory;

/**
 * An output stream that is used to capture a certain amount of data written to it. The data are stored
 * in a memory buffer, the buffer capacity is the maximum size of data that can be captured.
 * The captured bytes are accessible through the
 * {@link PayloadCaptureStream#getCapturedBytes()} method.
 * <p/>
 * Note: This class is not thread safe.
 */
public class PayloadCaptureStream extends OutputStream {

    public static final Logger logger = LoggerFactory.getLogger(PayloadCaptureStream.class);

    public final int maxLength;

    public final ByteArrayOutputStream buffer;

    public final OutputStream out;

    /**
     * Once true, captureBytes stops buffering, but writes still go through to the wrapped stream.
     */
    public boolean done = false;

    public long bytesWritten;
    
    /**
     * Creates new instance the wraps an output stream.
     *
     * @param outputStream the output stream to be wrapped.
     * @param length       the maximum number of bytes to be captured.
     * @throws NullPointerException if outputStream is null
     */
    public PayloadCaptureStream(final OutputStream outputStream, final int length) {

        if (outputStream == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }

        maxLength = length;
        out = outputStream;
        buffer = new ByteArrayOutputStream();
    }

    public final void captureBytes(byte[] b, int off, int len) {
        // Counted before the done check, so bytesWritten always holds the full amount sent
        // through, not just what was captured.
        bytesWritten += len;
        if (done)
            return;

        done = PayloadCaptureUtils.captureBytes(b, off, len, maxLength, buffer, logger);
    }

    public byte[] getCapturedBytes() {

        return buffer.toByteArray();
    }

    @Override
    public void close() throws IOException {
        try {
            buffer.close();
        } catch (Exception e) {
            logger.logException('e', "Failed closing stream", e);
        }
        // The wrapped stream is closed even when closing the buffer fails.
        out.close();
    }

    public long getBytesWritten() {

        return bytesWritten;
    }

    @Override
    public boolean equals(Object o) {
        // equals, hashCode and toString all pass through to the wrapped stream, so this wrapper
        // compares as equal to the stream it wraps.
        return out.equals(o);
    }

    /**
     * Determines if capturing has finished. When this returns true
     * it does not mean that this object can no longer be used to direct data to the
     * output stream.
     *
     * @return true if no more data should be captured.
     */
    public boolean isDone() {
        return done;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public int hashCode() {
        return out.hashCode();
    }

    @Override
    public String toString() {
        return out.toString();
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The data is written to the wrapped stream before it is captured, so a failed write adds
        // nothing to the buffer or the count.
        out.write(oneByte);
        bytesWritten++;
        // Unlike captureBytes, this does not skip when done is already true; the outcome depends
        // on PayloadCaptureUtils.
        done = PayloadCaptureUtils.captureByte(oneByte, maxLength, buffer, logger);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        captureBytes(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        captureBytes(buffer, offset, count);
    }
}
