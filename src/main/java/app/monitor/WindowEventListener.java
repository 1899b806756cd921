package app.monitor;

/**
 * Receives the input of the tracked windows.
 */
public interface WindowEventListener {
}
