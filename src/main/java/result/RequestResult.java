package result;

/**
 * The result of a completed request, handed to a RequestListener.
 */
public interface RequestResult {
}
