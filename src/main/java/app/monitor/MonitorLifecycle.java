package app.monitor;

import app.navigation.ServiceLocator;

/**
 * Follows the agent's life: started with its services, stopped, and then told that the events
 * queued before the stop have been dispatched.
 */
public interface MonitorLifecycle {

    /**
     * WindowMonitor starts hooking here, including the windows already open; onAgentStopped takes
     * those hooks off.
     */
    void onAgentStarted(ServiceLocator serviceLocator);

    void onAgentStopped();

    /**
     * Called after {@link #onAgentStopped()}, once the queue has been dispatched.
     */
    void onQueueDispatched();
}
