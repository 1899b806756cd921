/*
 * Installs one object as the process-wide default uncaught-exception handler and remembers the
 * handler it replaced. Each crash is passed to the CrashReporter with the collectAllThreads
 * setting read from the "crashRecording" config section, and is then forwarded to the replaced
 * handler. The same throwable delivered again within 60 seconds is dropped so that it is not
 * reported twice. start() calls install(), and uninstall() puts the remembered handler back.
 */
package app.monitor;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.event.EventTypes;
import app.events.AppContext;
import logging.Logger;
import logging.LoggerFactory;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.ref.WeakReference;
import java.util.Collection;

public class CrashHandler implements UncaughtExceptionHandler, ConfigSubscriber, EventTypes {
    public static final Logger logger = LoggerFactory.getLogger(CrashHandler.class);
    /**
     * Static, so the recursion check in uncaughtException is shared by every CrashHandler
     * instance.
     */
    public static long lastCrashTime;
    /**
     * Held weakly so that remembering the last crash does not keep the throwable and its stack
     * alive.
     */
    public static WeakReference lastCrashRef;
    public final CrashReporter reporter;
    /**
     * The handler that each crash is forwarded to after reporting. It stays null when no default
     * handler existed at install time.
     */
    public UncaughtExceptionHandler previousHandler;
    public boolean collectAllThreads;

    public CrashHandler(CrashReporter reporter) {
        this.reporter = reporter;
        this.collectAllThreads = false;
    }

    public void install() {
        UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler == null) {
            logger.log('d', "DefaultUncaughtException is empty");
        } else {
            logger.log('d', "Replacing current application UncaughtExceptionHandler %s with Examplesoft UncaughtExceptionHandler", handler);
            // When the current default is another CrashHandler, its own previous handler is
            // adopted instead of chaining to it. Otherwise a crash would pass through both
            // instances and be reported twice.
            if (handler instanceof CrashHandler) {
                previousHandler = ((CrashHandler) handler).previousHandler;
            } else {
                previousHandler = handler;
            }
        }

        // This must run after the old default has been read, or the lookup above would return this
        // object.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** Started with the session once its configuration is ready: the handler is installed. */
    @Override
    public void start() {
        install();
    }

    public void uninstall() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        logger.log('w', "replace the UncaughtExceptionHandler by the internal %s", previousHandler);
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
        // A missing key yields false. A value that is not a Boolean makes the cast throw
        // ClassCastException.
        collectAllThreads = (boolean) config.getSection("crashRecording").getOrDefault("collectAllThreads", false);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Throwable lastException;
        try {
            // The same throwable delivered again within a minute is treated as a recursive call
            lastException = lastCrashRef != null ? (Throwable) lastCrashRef.get() : null;
            // For example, rethrowing the identical Throwable 5,000 ms after the last report
            // matches and returns at once. A different Throwable object, or the same one after
            // 60,000 ms, is reported again.
            if (lastException != null && (lastException == exception) && System.currentTimeMillis() - lastCrashTime < 60000) {
                logger.log('w', "we in recursive call");
                return;
            }
        } catch (Exception ex_a) {
            // If the check itself fails, the method returns before reporting and before the
            // previous handler is called.
            logger.logException('s', "error while checking recursive call", ex_a);
            return;
        }

        try {
            reporter.reportCrash(AppContext.EventType.Error, thread, exception, collectAllThreads, true);
        } catch (Exception ex_b) {
            logger.logException('s', "Exception while processing uncaught excretion", ex_b);
        } finally {
            // The finally block runs even when reportCrash throws. The crash is therefore always
            // recorded for the recursion check, and the previous handler always gets the
            // exception.
            lastCrashTime = System.currentTimeMillis();
            lastCrashRef = new WeakReference<>(exception);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, exception);
            }
        }
    }
}
