package http;

import java.io.IOException;

/**
 * Transport used to execute HTTP requests.
 */
public interface Transport
{
    /**
     * Execute HTTP request
     *
     * @param request    HTTP request    to be complete.
     * @return           HTTP response received.
     * @throws java.io.IOException    if any error occurs while executing.
     */
    HttpResponse execute(HttpRequest request) throws IOException;

    /**
     * {@code true} if the transport was canceled.
     */
    boolean isCanceled();

}
