package http;

import java.util.Map;

/**
 * An HTTP request a Transport executes.
 */
public class HttpRequest {

    private final HttpMethod method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpRequest(HttpMethod method, String url, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.url = url;
        // Headers and body are stored as given, not copied, so later changes to them show through.
        this.headers = headers;
        this.body = body;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Null for a request without a body. */
    public byte[] getBody() {
        return body;
    }
}
