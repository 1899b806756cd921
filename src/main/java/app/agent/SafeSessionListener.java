/*
 * Forwards each SessionCallback notification to one registered callback, catching and logging any
 * Throwable it throws so that nothing from the callback reaches the caller. The callback is held
 * strongly unless it is also an Android Context, in which case only a weak reference is kept;
 * getCallback resolves whichever form is set. A notification does nothing when no callback is set
 * or the weakly held one has been collected.
 */
package app.agent;

import android.content.Context;

import agent.SessionCallback;
import logging.Logger;
import logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SafeSessionListener implements SessionCallback {

    public static final Logger logger = LoggerFactory.getLogger(SafeSessionListener.class);
    /**
     * After setCallback with a non-null argument exactly one of these two fields is set;
     * setCallback(null) leaves both null.
     */
    public SessionCallback callback;
    public WeakReference<SessionCallback> callbackRef;

    /**
     * Prefers the strong field; returns null when neither is set or when the weakly held Context
     * callback has been garbage-collected.
     */
    public SessionCallback getCallback() {
        if (callback != null) {
            return callback;
        }
        return callbackRef != null ? callbackRef.get() : null;
    }

    /**
     * Setting one form clears the other, so a previously set strong callback cannot shadow a newly
     * set weak one, since getCallback checks the strong field first.
     */
    public void setCallback(SessionCallback cb) {
        if (cb instanceof Context) {
            callbackRef = new WeakReference<>(cb);
            callback = null;
        } else {
            callback = cb;
            callbackRef = null;
        }
    }
    @Override
    public void onConfigurationUpdated(Map configuration) {
        // The callback is read once into a local, so the same instance is both invoked and logged
        // even if setCallback runs meanwhile or the weak reference is cleared.
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onConfigurationUpdated(configuration);
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onConfigurationUpdated to callback %s using configuration %s", e, callback, configuration);
            }
        }
    }

    @Override
    public void onSessionExcluded(String reason, Map configuration) {
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionExcluded(reason, configuration);
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onSessionExcluded to callback %s using configuration %s", e, callback, configuration);
            }
        }
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
        // The failure is forwarded unchanged; if the callback itself throws, that second exception
        // is logged with the original failure as the fail reason argument.
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionFailed(throwable);
            } catch (Throwable ex) {
                logger.logException('e', "Exception when notifying onSessionFailed to callback %s using fail reason %s", ex, callback, throwable);
            }
        }
    }

    @Override
    public void onSessionInitialized() {
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionInitialized();
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onSessionInitialized to callback %s", e, callback);
            }
        }
    }

    @Override
    public void onSessionStarted(Map configuration) {
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionStarted(configuration);
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onSessionStarted to callback %s using configuration %s", e, callback, configuration);
            }
        }
    }

    @Override
    public void onSessionStopped() {
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionStopped();
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onSessionStopped to callback %s", e, callback);
            }
        }
    }

    @Override
    public void onSessionWarning(String warning) {
        SessionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSessionWarning(warning);
            } catch (Throwable e) {
                logger.logException('e', "Exception when notifying onSessionWarning to callback %s with warning %s", e, callback, warning);
            }
        }
    }
}
