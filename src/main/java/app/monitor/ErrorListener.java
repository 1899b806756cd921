package app.monitor;

import app.config.ConfigSubscriber;

/**
 * A config subscriber that is also handed errors.
 */
public interface ErrorListener extends ConfigSubscriber {

    /**
     * Receives an error.
     * @param error the error
     */
    void onError(Throwable error);
}
