package app.config;

import java.util.Collections;

/**
 * The configuration with no entries, used where none is stored.
 */
public final class EmptyConfiguration extends Config {

    private static final EmptyConfiguration INSTANCE = new EmptyConfiguration();

    private EmptyConfiguration() {
        // The map is immutable, so setValue on this shared instance throws
        // UnsupportedOperationException.
        super(Collections.emptyMap(), 1);
    }

    public static Config getInstance() {
        return INSTANCE;
    }
}
