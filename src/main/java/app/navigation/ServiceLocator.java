package app.navigation;

/**
 * Looks up the agent's parts by their numeric service id; an id with no part gives null.
 */
public interface ServiceLocator {

    /**
     * Null means no part has that id, so callers check before casting.
     */
    Object getService(int serviceId);
}
