package app.config;

import java.util.Collection;

/**
 * Gets each configuration whose key is among its keys.
 */
public interface ConfigSubscriber {

    /** The configuration keys this subscriber takes, normally Config.KEYS. */
    Collection getKeys();

    void applyConfig(Config config);
}
