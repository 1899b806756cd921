package http;

import result.RequestResult;

/**
 * Request Listener used to listen on request completes.
 */
public interface RequestListener
{
    /**
     * Called for a completed request.
     *
     * @param request     The HTTP request.
     * @param response    Result of the request.
     */
    void process(HttpRequest request, RequestResult response);

}
