/*
 * Carries one side of a captured HTTP exchange: a raw header map, body bytes, a size, a truncation
 * flag and a limit. All are set once in the constructor and returned unchanged by the getters.
 */
package app.payload;

import java.util.Map;

public class HttpMessage {
    public final Map headers;
    public final byte[] body;
    public final int limit;
    public final long size;
    public final boolean truncated;

    public HttpMessage(final Map theHeaders, final byte[] theBody, final long theSize, final boolean isTruncated, final int theLimit) {
    	headers = theHeaders;
        body = theBody;
        size = theSize;
        truncated = isTruncated;
        limit = theLimit;
    }

    public Map getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public int getLimit() {
        return limit;
    }

    public long getSize() {
        return size;
    }

    public boolean isTruncated() {
        return truncated;
    }
    
}
