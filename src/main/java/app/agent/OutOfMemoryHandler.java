/*
 * Reacts to an OutOfMemoryError by logging it, dispatching a fatal Crash error event through the
 * given AppContext, and then stopping the agent session. The error placed on the event is a
 * wrapper that keeps only the original message.
 */
package app.agent;

import agent.SessionStopper;
import app.events.AppContext;
import app.events.ViewEventInfo;
import logging.Logger;
import logging.LoggerFactory;

public class OutOfMemoryHandler {

    public static final Logger logger = LoggerFactory.getLogger(OutOfMemoryHandler.class);
    public final AppContext appContext;

    public OutOfMemoryHandler(AppContext appContext) {
        this.appContext = appContext;
    }

    public void onOutOfMemory(OutOfMemoryError e) {
        logger.logException('e', "Out of memory error when handling last event", e);
        logger.log('i', "Signaling out of memory");
        final ViewEventInfo eventInfo = new ViewEventInfo("Crash");
        // fillInStackTrace below returns without capturing frames, so building this wrapper
        // records no stack, and getStackTrace reports null.
        eventInfo.putProperty("exception", new StacklessOutOfMemoryError(e));
        eventInfo.putProperty("isFatalException", Boolean.TRUE);
        appContext.dispatchEvent(AppContext.EventType.Error, eventInfo);
        // Shutdown runs after dispatch, so the Crash event is handed to the AppContext before the
        // session stops.
        shutdownAgent();
    }

    public final void shutdownAgent() {
        logger.log('i', "Shutting down Agent due to memory running low");
        SessionStopper.stop();
    }

    public static class StacklessOutOfMemoryError extends OutOfMemoryError {
        public StacklessOutOfMemoryError(Throwable throwable) {
            super(throwable.getMessage());
        }

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }

        @Override
        public StackTraceElement[] getStackTrace() {
            return null;
        }
    }
}
