package http;

import java.io.IOException;

/**
 * IOException raised for a request.
 */
public final class RequestException extends IOException
{
}
