package http;

/**
 * An HTTP request a Transport executes.
 */
public interface HttpRequest {
}
