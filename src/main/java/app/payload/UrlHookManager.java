package app.payload;

import app.config.AppSettings;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;
import logging.Logger;
import logging.LoggerFactory;

import java.util.Collection;

/**
 * The agent's network-capture component: it takes each configuration and follows the agent's
 * lifecycle. This app has no connection hook for it to install; payload events that reach the
 * chains are filtered and masked by PayloadCaptureHandler.
 */
public class UrlHookManager implements ConfigSubscriber, MonitorLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(UrlHookManager.class);

    public UrlHookManager(AppSettings settings) {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        LOG.log('d', "payload capture configured: %b", !config.getSection("rawCapture").isEmpty());
    }

    @Override
    public void onEvent(ServiceLocator serviceLocator) {
    }

    @Override
    public void onAgentStopped() {
    }

    @Override
    public void start() {
    }
}
