package app.monitor;

/**
 * Marks the session bridge the agent keeps as its count source, and tells whether the session
 * goes on.
 */
public interface CountProvider {

    /** 0 while the session goes on, 1 when it is to restart after the user was inactive. */
    int getSessionState();
}
