package http;

/**
 * The response a Transport returns for an HttpRequest.
 */
public interface HttpResponse {
}
