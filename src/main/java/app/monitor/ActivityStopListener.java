package app.monitor;

/**
 * A window callback listener, held by the listener registry.
 */
public interface ActivityStopListener {
}
