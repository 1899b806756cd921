package http;

import java.io.IOException;

/**
 * Hooks around request execution: one call before a request is sent, one after its response
 * arrives, and one when the request is retried.
 */
public interface Interceptor
{
    /**
     * Intercepts a request.
     *
     * @param request    HTTP request.
     *Throws:
     *     IOException    if anything goes wrong.
     */
    void intercept(HttpRequest request) throws IOException;

    /**
     * Intercepts a response.
     *
     * @param response    Corresponding HTTP response.
     */
    void intercept(HttpResponse response);

    /**
     * Called to retry a request.
     *
     * @param request    HTTP request.
     * @param duration      Elapsed time.
     */
    void retry(HttpRequest request, double duration);
}
