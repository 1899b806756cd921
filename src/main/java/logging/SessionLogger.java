package logging;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;

import java.util.Collection;

/**
 * The agent's own logger: besides logging like any other, it follows the agent, registered for
 * its configuration and its lifecycle, and logs each configuration applied and each start and stop.
 */
public class SessionLogger extends Logger implements ConfigSubscriber, MonitorLifecycle {

    public SessionLogger() {
        // A fixed tag, unlike the class-name tags LoggerFactory gives other loggers.
        super("Session");
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        // Only the configuration's source is logged, not its values.
        log('d', "configuration applied, source %d", config.getSource());
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
        log('i', "agent started");
    }

    @Override
    public void onAgentStopped() {
        log('i', "agent stopped");
    }

    @Override
    public void onQueueDispatched() {
        log('d', "events queued before the stop dispatched");
    }
}
