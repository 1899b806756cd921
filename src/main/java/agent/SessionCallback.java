package agent;

import java.util.Map;

/**
 * An observable callback for state change for current user session.
 */
public interface SessionCallback {
    /**
     * On session initialized
     */
    void onSessionInitialized();

    /**
     * On successful session starts.
     */
    void onSessionStarted(Map<String, Object> userProperties);

    /**
     * This will trigger when a new configuration has been downloaded.
     *
     * @param variables the configuration variables to use.
     */
    void onConfigurationUpdated(Map<String, Object> variables);

    /**
     * On session stopped.
     */
    void onSessionStopped();

    /**
     * On a session being excluded.
     *
     * @param reason the exclusion reason.
     * @param configuration the configuration that excluded it.
     */
    void onSessionExcluded(String reason, Map<String, Object> configuration);

    /**
     * On a new warning.
     *
     * @param warning the warning.
     */
    void onSessionWarning(String warning);

    /**
     * On session initialization failures
     *
     * @param throwable the throwable that caused the error
     */
    void onSessionFailed(Throwable throwable);
}
