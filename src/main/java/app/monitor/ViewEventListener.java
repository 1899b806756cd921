package app.monitor;

/**
 * Receives the view events of the agent's callbacks.
 */
public interface ViewEventListener {
}
