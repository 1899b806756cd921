/*
 * Combines the listener and tracker interfaces an agent implements into one callback type.
 */
package app.monitor;

public interface AgentCallbacks extends ActivityLifecycleListener, ActivityStateListener, ActivityStopListener, ViewEventListener, MonitorLifecycle, StringConsumer, ViewTracker {

}
