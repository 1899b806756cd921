package agent.transport;

/**
 * A piece of work run on request.
 */
public interface Task {

    /**
     * ConfigFetcher runs its breach listener through this before it fails the fetch.
     */
    void execute();
}
