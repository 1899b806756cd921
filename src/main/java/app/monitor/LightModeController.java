package app.monitor;

/**
 * One piece of agent work that is run once it is built: a configuration loader, a batch sender
 * or the switch to light mode.
 */
public interface LightModeController {

    /**
     * @return true if the work was started or done.
     */
    boolean execute();
}
