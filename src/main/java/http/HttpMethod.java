package http;

/**
 * Supported HTTP methods.
 */
public enum HttpMethod
{

    /**
     * Fixed set of HTTP verbs; declaration order sets ordinal values.
     */
    GET, HEAD, POST, PUT, DELETE,CONNECT, OPTIONS, TRACE, PATCH

}
