package upload;

/**
 * A payload handler that is also a batch of its own.
 */
public interface Batch {
}
