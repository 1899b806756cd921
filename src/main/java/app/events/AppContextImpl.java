package app.events;

import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each signal to the listeners while the agent runs; signals sent before the start or
 * after the stop are dropped.
 */
public class AppContextImpl implements AppContext, MonitorLifecycle {

    /**
     * Copy-on-write, so listeners can be added while a dispatch is iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchEvent(EventType eventType, ViewEventInfo info) {
        if (!running) {
            return;
        }
        // The type is stamped on the shared info, so every listener gets the same object with that
        // type.
        info.setEventType(eventType);
        for (Listener listener : listeners) {
            listener.onEvent(info);
        }
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
        running = true;
    }

    @Override
    public void onAgentStopped() {
        running = false;
    }

    @Override
    public void onQueueDispatched() {
    }
}
