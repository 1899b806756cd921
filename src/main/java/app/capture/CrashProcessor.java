/*
 * Turns crash events into crash reports. process ignores every other event type and discards a
 * crash whose cause is missing. Otherwise it gathers the exception type, message and stack trace,
 * the crashing thread's name and a snapshot of every captured thread, together with the event's
 * crash time, press count and fatal flag. attachMetadata then stamps the report with the app
 * version and four string-resource values read once in the constructor, and the finished report is
 * set as the event's content.
 */
package app.capture;

import android.content.Context;

import app.deviceinfo.CrashReport;
import app.deviceinfo.DeviceInfo;
import app.event.EventRecord;
import app.event.EventTypes;
import app.locale.ResourceStrings;
import app.locale.ThrowableUtils;
import app.navigation.ServiceLocator;
import logging.Logger;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CrashProcessor extends EventProcessor {
    public static final Logger logger =
            LoggerFactory.getLogger(CrashProcessor.class);

    public final String enableR8;
    public final String enableR8FullMode;
    public final String versionName;
    public final String taskVersion;
    public final String uuid;

    /**
     * Reads the app version and the four resource strings a single time; attachMetadata later
     * copies these same values into every report this processor builds.
     */
    public CrashProcessor(ServiceLocator services) {
        Context context = (Context) services.getService(6);
        versionName = ((DeviceInfo) services.getService(13)).getAppVersion();
        uuid = ResourceStrings.getStringResource(context, "GLASSBOX_UUID");
        taskVersion = ResourceStrings.getStringResource(context,
                "GLASSBOX_TASK_VERSION");
        enableR8 = ResourceStrings.getStringResource(context, "GLASSBOX_EnableR8");
        enableR8FullMode = ResourceStrings.getStringResource(context,
                "GLASSBOX_EnableR8FullMode");
    }

    @Override
    public ProcessResult process(EventRecord next, EventTypes.EventType
            moment) {
        // Non-crash events pass through as Processed without any change.
        if (EventTypes.EventType.Crash != moment) {
            return ProcessResult.Processed;
        }
        Throwable throwable = next.getCrashCause();
        // Without a cause there is nothing to describe, so the event is dropped with Discard
        // rather than sent on with an empty report.
        if (throwable == null) {
            logger.log('e', "Throwable object is null, aborting...");
            return ProcessResult.Discard;
        }
        logger.logException('d', "Processing application crash for throwable object", throwable);
        String exceptionType = throwable.getClass().getCanonicalName();
        String errorMessage = throwable.getMessage();
        String stackTrace = ThrowableUtils.stackTraceOf(throwable);
        String crashingThreadName = next.getCrashThread().getName();
        Collection<ThreadSnapshot> threadSnapshots = collectThreads(next.getThreadStacks());
        CrashReport crashReport = new CrashReport(exceptionType, errorMessage,
                stackTrace, crashingThreadName, threadSnapshots,
                next.getCrashTime(), next.getPressCount(), next.isFatal());
        // Metadata is added before the report is attached to the event, so both the stored report
        // and the logged one already hold the five extra fields.
        attachMetadata(crashReport);
        next.setContentInfo(crashReport);
        logger.log('d', "handle crashEvent=%s", crashReport);
        return ProcessResult.Processed;
    }

    /**
     * Converts the thread-to-stack map into one ThreadSnapshot per entry, storing the thread name,
     * the name of its Thread.State (for example RUNNABLE or WAITING) and the stack rendered as
     * text; a null map gives an empty list, not null.
     */
    public final Collection<ThreadSnapshot> collectThreads(
            Map<Thread, StackTraceElement[]> threads) {
        List<ThreadSnapshot> snapshots = new ArrayList<>();
        if (threads == null) {
            return snapshots;
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
            Thread thread = entry.getKey();
            String stackTrace = ThrowableUtils.stackTraceToString(entry.getValue());
            snapshots.add(new ThreadSnapshot(thread.getName(),
                    thread.getState().name(), stackTrace));
        }
        return snapshots;
    }

    public final void attachMetadata(CrashReport report) {
        report.addField("uuid", uuid);
        report.addField("glassboxTaskVersion", taskVersion);
        report.addField("versionName", versionName);
        report.addField("enableR8", enableR8);
        report.addField("enableR8FullMode", enableR8FullMode);
    }

    /**
     * Immutable holder for one thread's name, state name and stack text as captured at crash time.
     */
    public static class ThreadSnapshot {
        public final String name;
        public final String stackTrace;
        public final String state;

        public ThreadSnapshot(String name, String state, String stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
            this.state = state;
        }

        public String getName() {
            return name;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String getState() {
            return state;
        }
    }
}
