package http;

/**
 * This interface used to read the body of {@link HttpResponse}.
 *
 * Used to convert HTTP responses to some type.
 */
public interface BodyReader
{
    /**
     * This function responsible to transform HTTP response in some type.
     *
     * @param response    This provides information including headers, body,
     *                    which can be used for reading values from Http Body
     *
     * @return value of the type
     */
    Object read(HttpResponse response);
}
