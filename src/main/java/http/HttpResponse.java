package http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The response a Transport returns for an HttpRequest.
 */
public class HttpResponse {

    private final int code;
    private final String message;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpResponse(int code, String message, Map<String, String> headers, byte[] body) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isSuccessful() {
        // Only 2xx codes count as success; a 3xx redirect does not.
        return code >= 200 && code < 300;
    }

    public String getBodyAsString() {
        // The body is always decoded as UTF-8, whatever charset the headers name.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
