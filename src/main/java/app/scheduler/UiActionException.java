/*
 * Thrown by execute when a waited-for UI action failed or the wait was interrupted.
 */
package app.scheduler;

public class UiActionException extends RuntimeException {
    public UiActionException() {}
}
