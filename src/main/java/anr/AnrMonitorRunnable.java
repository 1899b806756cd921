package anr;

import android.os.Handler;
import android.os.Looper;

import app.config.Config;
import app.events.AppContext;
import app.events.ViewEventInfo;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Main-thread watchdog, run every 250 ms by the scheduler. Each run posts a tick to the main
 * thread when none is pending; a tick still pending after the threshold is reported as a
 * non-fatal "application not responding" crash, again at each further threshold, with a growing
 * sequence counter. A tick that runs ends the episode.
 */
public class AnrMonitorRunnable implements Runnable {
    public static final Logger logger = LoggerFactory.getLogger(AnrMonitorRunnable.class);
    public static final long DEFAULT_THRESHOLD_MS = 5000L;

    public final AppContext appContext;
    public final long thresholdMs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** When the pending tick was posted, 0 when none is pending. */
    public volatile long tickPostedAt;
    public volatile int sequenceCounter;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread. Reaching it means the thread responds again, so the next
            // run posts a fresh tick and the counter starts over.
            tickPostedAt = 0;
            sequenceCounter = 0;
        }
    };

    public AnrMonitorRunnable(AppContext appContext, Config config) {
        this.appContext = appContext;
        Object threshold = config.getOrDefault("anrThresholdMs", DEFAULT_THRESHOLD_MS);
        // A configured value that is not a Number falls back to 5000 ms.
        this.thresholdMs = threshold instanceof Number ? ((Number) threshold).longValue() : DEFAULT_THRESHOLD_MS;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long postedAt = tickPostedAt;
        // No tick is pending, so one is posted and the blocked time is measured from now.
        if (postedAt == 0) {
            tickPostedAt = now;
            handler.post(tick);
            return;
        }
        long blocked = now - postedAt;
        // A report comes at each multiple of the threshold. With 5000 ms, reports come at 5000,
        // 10000 and 15000 ms blocked, as sequence 1, 2 and 3. The reported time can exceed the
        // multiple by up to one run interval.
        if (blocked >= thresholdMs * (sequenceCounter + 1)) {
            sequenceCounter++;
            report(blocked, sequenceCounter);
        }
    }

    public final void report(long blockedMs, int sequence) {
        Thread mainThread = Looper.getMainLooper().getThread();
        ApplicationNotResponding error = new ApplicationNotResponding(blockedMs);
        // The error carries the main thread's current stack, showing where that thread is stuck,
        // not this watchdog's stack.
        error.setStackTrace(mainThread.getStackTrace());
        logger.log('w', "Main thread blocked for %d ms", blockedMs);
        ViewEventInfo info = new ViewEventInfo("Crash");
        info.putProperty("exception", error);
        info.putProperty("isFatalException", Boolean.FALSE);
        info.putProperty("thread", mainThread);
        // The crash report gives a crash's time as its duration.
        info.putProperty("crashTime", blockedMs);
        info.putProperty("sequenceCounter", sequence);
        appContext.dispatchEvent(AppContext.EventType.Error, info);
    }

    /** The main thread's state while it does not respond. */
    public static class ApplicationNotResponding extends Exception {
        public ApplicationNotResponding(long blockedMs) {
            super("Application Not Responding for " + blockedMs + " ms");
        }
    }
}
