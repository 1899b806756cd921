package app.monitor;

import android.app.Application;

import java.util.List;
import java.util.concurrent.TimeUnit;

import agent.transport.HandlerRegistry;
import agent.transport.ServiceRequest;
import app.config.Config;
import app.scheduler.TaskScheduler;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Hands a batch that must not be lost (the events up to a crash) to the service's handlers: as a
 * batch request (type 5) when it is appended to the stored batch, as plain events (type 0)
 * otherwise. It runs as a Service task, and the caller waits for it a bounded time, because the
 * process may be ending.
 */
public class ServiceLoader implements LightModeController {
    public static final Logger logger = LoggerFactory.getLogger(ServiceLoader.class);
    /**
     * The bound on the caller's wait, in seconds, kept short because the process may be ending.
     */
    public static final long WAIT_SECONDS = 5L;

    public final TaskScheduler scheduler;
    public final Config config;
    public final HandlerRegistry handlers;
    public final List parts;
    public final boolean append;
    public final Application application;

    public ServiceLoader(TaskScheduler scheduler, Config config, HandlerRegistry handlers, List parts, boolean append,
                         Application application) {
        this.scheduler = scheduler;
        this.config = config;
        this.handlers = handlers;
        this.parts = parts;
        this.append = append;
        this.application = application;
    }

    @Override
    public boolean execute() {
        try {
            scheduler.scheduleFull(new Runnable() {
                @Override
                public void run() {
                    // Type 5 when the parts go onto the stored batch, 0 when they go as plain
                    // events; parts is read when the task runs.
                    handlers.dispatch(new ServiceRequest(append ? 5 : 0, parts));
                }
            }, TaskScheduler.TaskType.Service, false, 0L, true, TimeUnit.MILLISECONDS, WAIT_SECONDS);
            return true;
        } catch (Exception e) {
            logger.logException('e', "Failed handing %d events to the service", e, parts.size());
            return false;
        }
    }
}
