/*
 * Wraps an event listener so that a fatal exception is handled before the event is passed on. It
 * aborts the UI tracker, waits up to 1000 ms for Event, Activity and Popup tasks, and resets the
 * tracker before forwarding the event.
 */
package app.events;

import app.scheduler.TaskScheduler;
import app.scheduler.UiThreadExecutor;

public class FatalCrashHandler {

    public final UiThreadExecutor sessionTracker;
    public final TaskScheduler dispatcher;

    public FatalCrashHandler(UiThreadExecutor sessionTracker, TaskScheduler dispatcher) {
        this.sessionTracker=sessionTracker;
        this.dispatcher = dispatcher;
    }

    public AppContext.Listener createListener(final AppContext.Listener listener){
        return new AppContext.Listener() {
            @Override
            public void onEvent(ViewEventInfo info) {
                // Boolean.TRUE.equals is false for a missing or non-Boolean property, so such
                // events are forwarded without the crash handling.
                if(Boolean.TRUE.equals(info.getProperty("isFatalException"))){
                    try {
                        sessionTracker.abort();
                        dispatcher.waitForTasks(1000L, TaskScheduler.TaskType.Event, TaskScheduler.TaskType.Activity, TaskScheduler.TaskType.Popup);
                    }finally {
                        // The finally block resets the tracker even if the abort or the wait
                        // throws. In that case the exception carries on and the wrapped listener
                        // is not called.
                        sessionTracker.reset();
                    }
                }
                listener.onEvent(info);
            }
        };
    }

}
