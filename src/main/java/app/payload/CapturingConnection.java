package app.payload;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * A captured connection: it passes the app's calls on to the platform's connection and is the
 * record of the exchange. The request body goes through a PayloadCaptureStream and the response body through
 * a ResponseStream, each keeping up to maxLength bytes; when the response body ends, the exchange
 * goes to the manager if a filter rule still takes it. It is an HttpsURLConnection so that https
 * connections can still be cast to one; the SSL calls reach only an https connection.
 */
public class CapturingConnection extends HttpsURLConnection implements HttpTransaction, PayloadSink {

    /**
     * The platform connection does the network work; this object's own state only mirrors the
     * settings so that its getters answer.
     */
    private final HttpURLConnection connection;
    private final int maxLength;
    private final UrlHookManager manager;
    /**
     * Taken when the wrapper is made, not at connect, so if it is made at 1000 ms and the body
     * ends at 1250 ms, the event's duration is 250 ms.
     */
    private final long startTime = System.currentTimeMillis();
    private PayloadCaptureStream requestBody;
    private InputStream responseBody;
    private int status;
    private long responseSize;
    private Map<String, List<String>> responseHeaders;

    public CapturingConnection(URL url, HttpURLConnection connection, int maxLength, UrlHookManager manager) {
        super(url);
        this.connection = connection;
        this.maxLength = maxLength;
        this.manager = manager;
    }

    @Override
    public void onStatus(int status) {
        this.status = status;
    }

    /**
     * Runs on the app's thread, inside its read or close of the response body.
     */
    @Override
    public void onPayload(byte[] data, long realLength, boolean truncated) {
        responseSize = realLength;
        // Size and headers are set before the filter check, which may read them through this
        // object's getters.
        responseHeaders = new HashMap<>(connection.getHeaderFields());
        // With no matching rule nothing is dispatched, but status, size and headers stay recorded.
        if (manager.filters.findForTransaction(this) == null) {
            return;
        }
        // Null when the app never asked for the output stream, as for a plain GET; the request
        // size then reads 0.
        byte[] sent = requestBody != null ? requestBody.getCapturedBytes() : null;
        // Truncated when more bytes went out than were kept: if 1024 were kept of 3000 written,
        // the size is 3000 and the flag is true.
        HttpMessage request = new HttpMessage(getRequestHeaders(), sent, getRequestSize(),
                sent != null && getRequestSize() > sent.length, maxLength);
        HttpMessage response = new HttpMessage(responseHeaders, data, realLength, truncated, maxLength);
        manager.dispatch(new HttpEvent(url.toString(), connection.getRequestMethod(), status, request, response,
                System.currentTimeMillis() - startTime, startTime, 1));
    }

    @Override
    public int getStatusCode() {
        // 0 until the response body ends; the same holds for the response size and headers below.
        return status;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public long getRequestSize() {
        return requestBody != null ? requestBody.getBytesWritten() : 0;
    }

    @Override
    public long getResponseSize() {
        return responseSize;
    }

    /** The headers the app set, kept by this connection as well. */
    @Override
    public Map<String, List<String>> getRequestHeaders() {
        // Read from this object's own copy, which never connects, so it stays readable after the
        // exchange, when a connected URLConnection's getRequestProperties throws
        // IllegalStateException.
        return new HashMap<>(getRequestProperties());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Wrapped once; every call returns the same stream, so all bytes the app writes are
        // counted.
        if (requestBody == null) {
            requestBody = new PayloadCaptureStream(connection.getOutputStream(), maxLength);
        }
        return requestBody;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The platform is asked on every call, so an error response still throws to the app as it
        // would unwrapped; later calls return the first wrapper.
        InputStream body = connection.getInputStream();
        if (responseBody == null) {
            responseBody = new ResponseStream(body, connection, maxLength, this);
        }
        return responseBody;
    }

    @Override
    public InputStream getErrorStream() {
        InputStream body = connection.getErrorStream();
        // responseBody is shared with getInputStream, so whichever body is wrapped first is the
        // one captured and returned.
        if (body != null && responseBody == null) {
            responseBody = new ResponseStream(body, connection, maxLength, this);
        }
        return body != null ? responseBody : null;
    }

    @Override
    public void connect() throws IOException {
        // Only the platform connection connects; this object's own connected state stays false,
        // which keeps its setters and request properties usable.
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    // Each setter sets the platform's connection first, which refuses once connected, then this
    // one, whose getters then answer.

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
        super.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
        super.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
        super.addRequestProperty(key, value);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
        super.setDoInput(doInput);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
        super.setDoOutput(doOutput);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
        super.setUseCaches(useCaches);
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
        super.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
        super.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
        super.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
        super.setReadTimeout(timeout);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
        super.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // A null factory throws from the superclass before the platform connection is touched; for
        // plain http the factory is kept here only.
        super.setSSLSocketFactory(factory);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
        }
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        super.setHostnameVerifier(verifier);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
        }
    }

    @Override
    public String getCipherSuite() {
        // Only for https: with a plain http connection the cast throws ClassCastException.
        return ((HttpsURLConnection) connection).getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return ((HttpsURLConnection) connection).getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return ((HttpsURLConnection) connection).getServerCertificates();
    }

    /**
     * The response body as the app reads it. It keeps the first maxLength bytes the same way the
     * request's PayloadCaptureStream does, counting all of them, and when the body ends or is
     * closed, gives the sink the status and the kept bytes, once.
     */
    static final class ResponseStream extends FilterInputStream {
        private final PayloadCaptureStream kept;
        private final HttpURLConnection connection;
        private final PayloadSink sink;
        private boolean ended;

        ResponseStream(InputStream body, HttpURLConnection connection, int maxLength, PayloadSink sink) {
            super(body);
            // captureBytes keeps the bytes without writing them on, so the wrapped stream stays empty
            kept = new PayloadCaptureStream(new ByteArrayOutputStream(), maxLength);
            this.connection = connection;
            this.sink = sink;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The count comes from b, not from the byte, so a data byte of 255 is kept even though
            // (byte) 255 is -1; only b = -1 marks the end.
            keep(new byte[] {(byte) b}, 0, b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // FilterInputStream.read(byte[]) calls this method, so its bytes are kept once. Bytes
            // passed over with skip() bypass it and are neither kept nor counted. A read of 0
            // bytes neither keeps nor ends.
            int n = super.read(b, off, len);
            keep(b, off, n);
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closing before the end counts as the end, so the sink gets what was read so far, and
            // the size is the bytes read, not the whole body. A close after the end was read
            // reports nothing more.
            keep(null, 0, -1);
            super.close();
        }

        private void keep(byte[] b, int off, int n) throws IOException {
            if (n > 0) {
                kept.captureBytes(b, off, n);
            } else if (n < 0 && !ended) {
                // Set before the sink is called, so a throwing sink or a later close cannot report
                // twice.
                ended = true;
                byte[] data = kept.getCapturedBytes();
                // The status goes first because the filter check in onPayload may read it; an
                // IOException here reaches the app's read or close.
                sink.onStatus(connection.getResponseCode());
                // If 5000 bytes were read and 1024 kept, the sink gets 1024 bytes, a real length
                // of 5000, and truncated true.
                sink.onPayload(data, kept.getBytesWritten(), kept.getBytesWritten() > data.length);
            }
        }
    }
}
