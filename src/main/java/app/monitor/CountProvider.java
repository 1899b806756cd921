package app.monitor;

/**
 * Marks the session bridge the agent keeps as its count source.
 */
public interface CountProvider {
}
