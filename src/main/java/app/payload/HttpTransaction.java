package app.payload;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One finished HTTP exchange as the payload filters see it.
 */
public interface HttpTransaction {
    int getStatusCode();

    URL getUrl();

    /**
     * PayloadFilter reads Content-Type only when this size is above zero.
     */
    long getRequestSize();

    long getResponseSize();

    Map<String, List<String>> getRequestHeaders();

    Map<String, List<String>> getResponseHeaders();
}
