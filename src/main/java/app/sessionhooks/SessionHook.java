package app.sessionhooks;

/**
 * A bridge the host installs into a session; the agent takes it as it is.
 */
public interface SessionHook {
}
