package app.metrics;

import app.events.AppContext;
import app.events.ViewEventInfo;
import app.monitor.MonitorLifecycle;
import app.monitor.SenderListener;
import app.navigation.ServiceLocator;

/**
 * Reports the app going to the background as an "AppBackground" view event each time, until the
 * agent stops; that is one-way, as nothing sets enabled back to true.
 */
public class AppBackgroundListener implements SenderListener, MonitorLifecycle {

    public final AppContext eventBus;
    public boolean enabled = true;

    public AppBackgroundListener(AppContext eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void onEnterBackground(final Object caller) {
        if (enabled) {
            ViewEventInfo e = new ViewEventInfo("AppBackground");
            eventBus.dispatchEvent(AppContext.EventType.Background, e);
        }
    }

    @Override
    public void onEnterForeground(Object caller) {

    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {

    }

    @Override
    public void onQueueDispatched() {

    }

    @Override
    public void onAgentStopped() {
        enabled = false;
    }
}
