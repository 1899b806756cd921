package agent.transport;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.event.EventSource;
import app.events.BatchSource;
import app.monitor.FeatureFlag;
import app.scheduler.TaskScheduler;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Sends the queued events to the upload service on a repeating round, started by the first
 * configuration. A round waits while the previous request has no result yet; otherwise it takes
 * the next batch (or, with uploadByIds, the ids of the batch written to the report store) and
 * reports the service's answer back to the queue. When a round finds nothing to send, the
 * listeners waiting for the queue to empty are told once, removed, and the rounds stop until the
 * next configuration.
 */
public class EventDispatchTask implements Runnable, ConfigSubscriber {
    private static final Logger LOG = LoggerFactory.getLogger(EventDispatchTask.class);
    static final long INTERVAL_MS = 2000;

    private final TaskScheduler scheduler;
    private final BatchSource queue;
    private final EventService service;
    private final ConfigFetcher fetcher;
    private final FeatureCapabilities features;
    private final List<DispatchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's lock. It is true while the repeating rounds are scheduled.
     */
    private boolean scheduled;

    public EventDispatchTask(TaskScheduler scheduler, BatchSource queue, EventService service, ConfigFetcher fetcher,
                             FeatureCapabilities features) {
        this.scheduler = scheduler;
        this.queue = queue;
        this.service = service;
        this.fetcher = fetcher;
        this.features = features;
    }

    @Override
    public void run() {
        try {
            if (features.isEnabled(FeatureFlag.uploadByIds)) {
                dispatchIds();
            } else {
                dispatchBulk();
            }
        } catch (Exception e) {
            // A failed round is logged here instead of being thrown into the scheduler.
            LOG.logException('e', "Dispatching events failed", e);
        }
    }

    private void dispatchBulk() {
        // While hasResult reports true for type 0 or 5, the round sends nothing and waits for the
        // next interval.
        if (service.hasResult(0) || service.hasResult(5)) {
            return;
        }
        List<EventSource> events = queue.nextEventsBulk();
        if (events == null || events.isEmpty()) {
            onQueueEmpty();
            return;
        }
        // The service gets a copy, so later changes to the queue's list do not reach the request.
        service.sendEvents(new ArrayList<>(events), new QueueCallback());
    }

    private void dispatchIds() {
        if (service.hasResult(1)) {
            return;
        }
        Pair next = queue.nextEventsPaired();
        // A missing pair and an empty id list both count as an empty queue.
        List ids = next == null ? null : (List) next.second;
        if (ids == null || ids.isEmpty()) {
            onQueueEmpty();
            return;
        }
        service.sendEventIds(new ArrayList<Integer>(ids), (String) next.first, new QueueCallback());
    }

    /**
     * With no listeners waiting, an empty queue leaves the rounds running. scheduled is reset
     * under the lock applyConfig uses, so the next configuration schedules the rounds again.
     */
    private synchronized void onQueueEmpty() {
        if (listeners.isEmpty()) {
            return;
        }
        for (DispatchListener listener : listeners) {
            listener.onDispatched();
        }
        listeners.clear();
        scheduled = false;
        scheduler.stopTask(TaskScheduler.TaskType.Service);
    }

    /** A new session no longer waits for what the old one asked to be told. */
    public void reset() {
        listeners.clear();
    }

    public void addListener(DispatchListener listener) {
        listeners.add(listener);
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public synchronized void applyConfig(Config config) {
        // Only the first configuration, or the first one after the rounds stopped, schedules them.
        // Later configurations leave the running schedule alone.
        if (!scheduled) {
            scheduled = true;
            scheduler.schedule(this, TaskScheduler.TaskType.Service, INTERVAL_MS, INTERVAL_MS);
        }
    }

    /** The service's answer goes to the queue, which clears or requeues the batch. */
    private class QueueCallback implements EventService.ResultCallback {
        @Override
        public void onSuccess(EventService.ValueReader reader) {
            queue.updateDispatchResult(reader.getBoolean("result"), reader.getInt("completedEvents"),
                    reader.getInt("duration"));
        }

        @Override
        public void onError(Throwable e) {
            LOG.log('w', "Events could not reach the upload service: %s", e.getMessage());
            // A failed send is reported as unsuccessful, with zero completed events and zero
            // duration.
            queue.updateDispatchResult(false, 0, 0);
        }
    }

    public interface DispatchListener {
        void onDispatched();
    }
}
