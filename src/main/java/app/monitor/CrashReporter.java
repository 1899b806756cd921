package app.monitor;

import app.events.AppContext;
import app.events.ViewEventInfo;

import java.util.Collections;
import java.util.Map;

/**
 * Turns an uncaught throwable into a "Crash" event of the app context: the throwable, whether it
 * ends the app, the crashing thread, the time, and the stacks of the crashing thread or of all
 * threads.
 */
public class CrashReporter {
    public final AppContext appContext;

    public CrashReporter(AppContext appContext) {
        this.appContext = appContext;
    }

    public void reportCrash(AppContext.EventType type, Thread thread, Throwable error, boolean allThreads, boolean fatal) {
        ViewEventInfo info = new ViewEventInfo("Crash");
        info.putProperty("exception", error);
        info.putProperty("isFatalException", fatal);
        info.putProperty("thread", thread);
        info.putProperty("crashTime", System.currentTimeMillis());
        // These are the stacks at report time, not at the throw; where the error was thrown is in
        // the exception itself.
        Map<Thread, StackTraceElement[]> stacks = allThreads ? Thread.getAllStackTraces()
                : Collections.singletonMap(thread, thread.getStackTrace());
        info.putProperty("threadStacks", stacks);
        appContext.dispatchEvent(type, info);
    }
}
