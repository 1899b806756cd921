/*
 * Buffers app events in memory and hands them out in size-limited batches for upload, with
 * subclasses supplying event building, storage and crash handling. New records enter dataStore
 * through addEvent. flushPending or submitEvents build them into eventStore. They leave as
 * currentBatch through nextEventsBulk or nextEventsPaired. Each batch must be settled by
 * updateDispatchResult before the next fetch, because a non-empty currentBatch makes the fetch
 * methods throw. The batch, flush, crash and trim operations wait up to five seconds for the
 * shared lock and skip their work without it; an oversized queue is written to disk or dropped,
 * and after a successful upload up to 15 stored events are read back while there is room.
 */
package app.events;

import android.util.Pair;

import app.agent.KeyValueSink;
import app.config.Config;
import app.config.RecordPolicy;
import app.event.BatchSizePolicy;
import app.event.Event;
import app.event.EventQueue;
import app.event.EventRecord;
import app.event.EventSource;
import app.event.SessionListener;
import app.event.SizePolicy;
import app.locale.CollectionUtils;
import app.monitor.LightModeController;
import app.navigation.ViewStateSource;
import app.scheduler.LooperMainThreadChecker;
import app.scheduler.TaskScheduler;
import app.scheduler.UiThreadExecutor;

import agent.FlushHandler;
import agent.transport.EventService;
import agent.transport.ServiceRequest;
import agent.transport.ServiceSessionManager;

import app.errors.EventError;
import upload.UploadResult;
import logging.Logger;
import logging.LoggerFactory;
import app.metrics.DeviceStateChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractEventQueue implements BatchSource, KeyValueSink {

    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractEventQueue.class);
    /**
     * Extra attributes are attached to an event only when fewer than this many are set; see
     * applyAttributes.
     */
    private static final int MAX_SIZE_ATTRIBUTES = 10;

    /**
     * Scratch buffer that receives records drained from dataStore before they are built and
     * enqueued; it is emptied after each use.
     */
    public final List<EventRecord> pendingEvents = new ArrayList<>();

    /**
     * Used by checkQueueNotExceedMaxSize to put off disk or delete work when called on the main
     * thread.
     */
    public UiThreadExecutor.MainThreadChecker threadChecker;
    /**
     * Guards currentBatch, pendingEvents and the moves between the stores; every caller here uses
     * tryLock with a five-second wait rather than blocking.
     */
    public final Lock lock;

    public final LightModeController lightModeController;

    public final EventQueue eventStore;

    public final RecordPolicy networkState;
    public final SessionListener dataStore;
    public final ViewStateSource appStateMonitor;

    /**
     * Batch handed out by the last fetch and not yet settled; a non-empty list blocks the next
     * fetch until updateDispatchResult clears it. nextEventsBulk returns this same list, not a
     * copy.
     */
    public final List currentBatch;
    /**
     * Starts true and is turned off by the first successful dispatch with a positive duration, the
     * only point where light mode may be switched on.
     */
    public boolean fullMode = true;

    public final DeviceStateChecker metrics;

    public final ServiceSessionManager transport;
    public final TaskScheduler scheduler;
    public EventService.SessionState requestConfig;

    public Boolean diskBackup = true;

    /**
     * 0 until a fetch runs, then 1 after nextEventsBulk and 2 after nextEventsPaired;
     * updateDispatchResult requeues failed events only in state 1.
     */
    public int dispatchState = 0;

    public final TimeUnit lockTimeUnit = TimeUnit.SECONDS;

    /**
     * Size above which addEvent and flush trim the queue; applyConfig replaces it with the
     * configured KB value times 1000, giving 1,500,000 by default.
     */
    public int maxQueueSizeBytes = 1536000;
    /**
     * Byte budget for one disk save or removal, and the headroom that must be free before stored
     * events are reloaded; applyConfig recomputes it as KB times 1024.
     */
    public int maxStoreActionSizeBytes = 200 * 1024;

    /**
     * Attributes set through put and attached to the next added event; the ConcurrentHashMap lets
     * put run without the lock.
     */
    public final Map extraAttributes = new ConcurrentHashMap<String, Object>();

    public SizePolicy batchSizeLimiter;

    /**
     * Reports every element of the collection as fitting, so it places no size limit on what is
     * taken with it.
     */
    public final SizePolicy collectionSizer = new SizePolicy() {
        @Override
        public int countEventsFitting(Collection c) {
            return c.size();
        }
    };

    /**
     * Built from maxStoreActionSizeBytes, which must stay declared above this field so that it
     * already holds 204,800 here; applyConfig rebuilds it.
     */
    public SizePolicy storeSizeCounter = BatchSizePolicy.createForSdk(maxStoreActionSizeBytes);

    /**
     * Supplies a new ReentrantLock and a LooperMainThreadChecker; the second constructor lets
     * tests or callers pass their own.
     */
    public AbstractEventQueue(ViewStateSource stateMonitor,
                       EventQueue eventStore,
                       RecordPolicy networkState,
                       SessionListener dataStore,
                       ServiceSessionManager transport,
                       TaskScheduler scheduler,
                       EventService.SessionState requestConfig,
                       DeviceStateChecker metrics,
                       LightModeController lightModeController) {
        this(stateMonitor, eventStore, networkState, dataStore,
                new ReentrantLock(),
                new LooperMainThreadChecker(), transport, scheduler,
                requestConfig, metrics, lightModeController
        );
    }

    public AbstractEventQueue(ViewStateSource stateMonitor,
                       EventQueue eventStore,
                       RecordPolicy networkState,
                       SessionListener dataStore,
                       Lock lock,
                       UiThreadExecutor.MainThreadChecker threadChecker,
                       ServiceSessionManager transport,
                       TaskScheduler scheduler,
                       EventService.SessionState requestConfig,
                       DeviceStateChecker metrics,
                       LightModeController lightModeController) {
        this.eventStore = eventStore;
        this.networkState = networkState;
        this.dataStore = dataStore;
        this.appStateMonitor = stateMonitor;
        this.lock = lock;
        this.threadChecker = threadChecker;
        this.transport = transport;
        this.scheduler = scheduler;
        this.requestConfig = requestConfig;
        this.currentBatch = new ArrayList();
        this.metrics = metrics;
        this.lightModeController = lightModeController;

        // Default batch limit until applyConfig supplies eventsBatchSizeLimitBytes.
        int batchSizeLimitBytes = 424288;
        batchSizeLimiter = BatchSizePolicy.createForSdk(batchSizeLimitBytes);
    }


    public abstract String getStorageName();
    public abstract Collection loadEvents(String storageName, int amount);
    public abstract Collection transformEvents(List<EventSource> info);
    public abstract void persistCrashEvent(List<EventSource> eventsBatch, EventRecord info, boolean success);
    public abstract void clearStorage();
    public abstract EventSource buildEvent(EventRecord info);
    public abstract Pair nextEventsFromDb(List<EventSource> events);
    public abstract int storeEventsSync(Collection<EventSource> events);

    public Iterable<EventSource> storeIterable() {
        return eventStore;
    }


    /* collects the next batch of events from the pending events and the store */
    @Override
    public List<EventSource> nextEventsBulk() {
        boolean acquired = false;
        try {
            // Set before locking, so it stays 1 even when the lock times out and no batch is
            // returned.
            dispatchState = 1;
            acquired = lock.tryLock(5, lockTimeUnit);
            if (acquired) {
                // This IllegalStateException is not caught here and reaches the caller; the
                // finally block still releases the lock.
                if (hasPendingBatch()) {
                    throw new IllegalStateException(String.format(
                            "Can't provide new events as the following sequence of events is pending dispatch results. sequence: %s",
                            describeCurrentBatch()));
                }

                if (networkState.shouldUpload()) {

                    // Pending records are built into the store first so they can join this batch.
                    flushPending();

                    // Fills currentBatch from the store as far as batchSizeLimiter allows.
                    eventStore.drainTo(currentBatch, batchSizeLimiter);

                    // With batching on, the drained events are replaced in place by their
                    // transformed form, so the list updateDispatchResult later slices by index
                    // holds transformed entries.
                    if (isBatchingEnabled()) {
                        Collection<EventSource> batch = transformEvents(currentBatch);
                        currentBatch.clear();
                        currentBatch.addAll(batch);
                    }
                    return currentBatch;
                } else {
                    LOGGER.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                }
            }
        } catch (InterruptedException ex) {
            LOGGER.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
            // On interrupt the possibly empty currentBatch is returned instead of null.
            return currentBatch;
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }

        // null means no batch: the lock wasn't acquired within five seconds or uploads aren't
        // allowed now.
        return null;
    }

    @Override
    public void put(String key, Object value) {
        // Kept until the next addEvent, which attaches and then clears all entries.
        this.extraAttributes.put(key, value);
    }

    /* collects the next batch of events from the pending events and the store and hands it to nextEventsFromDb */
    @Override
    public Pair<List<EventSource>, Map<String, Object>> nextEventsPaired() {
        boolean acquired = false;
        try {
            // Marks paired mode, in which a failed dispatch does not requeue events.
            dispatchState = 2;
            acquired = lock.tryLock(5, lockTimeUnit);
            if (acquired) {
                if (hasPendingBatch()) {
                    throw new IllegalStateException(String.format(
                            "Can't provide new events as %s still pending dispatch results",
                            currentBatch));
                }

                if (networkState.shouldUpload()) {

                    flushPending();

                    eventStore.drainTo(currentBatch, batchSizeLimiter);

                    // The subclass turns the drained batch into events plus metadata; currentBatch
                    // stays filled until updateDispatchResult.
                    return nextEventsFromDb(currentBatch);
                } else {
                    LOGGER.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                }
            }
        } catch (InterruptedException ex) {
            LOGGER.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }

        return null;
    }



    /**
     * On termination with a crash record, builds pending records and takes one size-limited batch
     * from the store. It appends the in-flight batch and hands all of it to persistCrashEvent.
     * currentBatch is not cleared here.
     */
    @Override
    public void onApplicationTerminate(EventRecord info) {
        boolean acquired = false;
        try {
            acquired = lock.tryLock(5, lockTimeUnit);
            if (acquired) {
                flushPending();
                LOGGER.log('d',
                        "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s",
                        info, eventStore, currentBatch
                );
                boolean persistentStore = eventStore.isPersistent();
                List<EventSource> eventsBatch = eventStore.takeBatch(batchSizeLimiter);
                eventsBatch.addAll(currentBatch);

                // The flag passed is true exactly when the store is not persistent.
                persistCrashEvent(eventsBatch, info, !persistentStore);
            } else {
                // When the lock isn't free within five seconds, nothing is persisted for this
                // crash.
                LOGGER.log('d', "Stop onApplicationTerminate for crash event info=%s", info);
            }
        } catch (InterruptedException ex) {
            LOGGER.log('w', "failed acquiring for method updateResultForDispatch, operation " +
                    "skipped, currentCache will be cleaned");
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * Collects every event for a flush: pending records are built into the store, the store is
     * taken with collectionSizer, and whatever loadEvents returns for storageName is appended.
     * Returns null if the lock can't be had or any step throws, which flush reports as busy.
     */
    public final List getAllEvents(String storageName) {
        List retVal = new ArrayList();
        boolean acquired = false;

        // Catches any Exception, not only InterruptedException, and returns null without touching
        // the lock.
        try {
            acquired = lock.tryLock(5, lockTimeUnit);
        } catch (Exception ex) {
            LOGGER.log('w', "failed acquiring for method getAllEvents - queue exceed max size, operation skipped");
            return null;
        }

        try {
            if (acquired) {
                dataStore.drainTo(pendingEvents);
                submitEvents(pendingEvents);
                pendingEvents.clear();
                retVal.addAll(eventStore.takeBatch(collectionSizer));
                // Integer.MAX_VALUE asks for every stored event; a null result adds nothing.
                Collection<EventSource> list = loadEvents(storageName, Integer.MAX_VALUE);
                if (list != null) {
                    retVal.addAll(list);
                }
            } else {
                retVal = null;
            }
        } catch (Exception ex) {
            LOGGER.log('w', "failed acquiring for method getAllEvents - queue exceed max size, operation skipped");
            retVal = null;
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }

        return retVal;
    }

    @Override
    public void applyConfig(Config config) {
        // Keys absent from config keep the shown defaults. Example: maxDataSizeKBInEventsQueue
        // 1500 gives 1,500,000 bytes (times 1000), while maxStoreActionSizeKB 200 gives 204,800
        // (times 1024). Both limiters are rebuilt below so later batches and trims use the new
        // sizes.
        diskBackup = (Boolean) config.getOrDefault("diskBackup", Boolean.TRUE);
        maxQueueSizeBytes = ((Integer) config.getOrDefault("maxDataSizeKBInEventsQueue", 1500)) * 1000;
        maxStoreActionSizeBytes = ((Integer) config.getOrDefault("maxStoreActionSizeKB", 200)) * 1024;

        // Uses the configured limit only when the key is present; otherwise 424288.
        int batchSizeLimitBytes = config.contains("eventsBatchSizeLimitBytes")
                ? ((Integer) config.getOrDefault("eventsBatchSizeLimitBytes", 424288)) : 424288;
        batchSizeLimiter = BatchSizePolicy.createForSdk(batchSizeLimitBytes);
        storeSizeCounter = BatchSizePolicy.createForSdk(maxStoreActionSizeBytes);
    }


    /**
     * Settles the batch from the last fetch. index is the count of leading events that went
     * through, and durationMs feeds network metrics. Whatever path runs, the finally block empties
     * currentBatch. On success it also calls clearStorage, even when the lock was not acquired.
     */
    @Override
    public void updateDispatchResult(boolean success, int index, int durationMs) {
        boolean acquired = false;

        try {
            acquired = lock.tryLock(5, lockTimeUnit);
            if (acquired) {
                // Nothing is in flight, so the result is ignored; this return still runs the
                // finally block.
                if (currentBatch.size() == 0) {
                    LOGGER.log('w',
                            "updateResultForDispatch for this time isn't expected as currentCache is null"
                    );
                    return;
                }

                int batchSizeInProgressHandled = currentBatch.size();

                if (success) {
                    metrics.accumulateNetworkPerMs(durationMs);
                    // Runs once per instance, since fullMode never returns to true; light mode
                    // starts only if the device state check fails at that moment.
                    if (fullMode && durationMs > 0) {
                        fullMode = false;
                        if (!metrics.isDeviceStateOk()) {
                            LOGGER.log('d', "switch into light mode");
                            lightModeController.execute();
                        }
                    }

                    // Reloads up to 15 stored events when there is room for one more store action.
                    // Example with config defaults: 1,500,000 - 204,800 = 1,295,200, so a queue at
                    // 1,200,000 triggers the reload.
                    if (queueSize() < (maxQueueSizeBytes - maxStoreActionSizeBytes)) {

                        Collection<EventSource> events = loadEvents(getStorageName(), 15);
                        if (!CollectionUtils.isNullOrEmpty(events)) {
                            saveEvents(events);
                        }

                    }
                } else if (!success && 1 == dispatchState) {
                    LOGGER.log('w',
                            "only %d events out of %d where handled successfully, marking events as failures",
                            index, batchSizeInProgressHandled);
                    if (!eventStore.requeueBatch(currentBatch.subList(index, batchSizeInProgressHandled))) {
                        LOGGER.log('w',"Failed setting event as failures");
                    }
                    // While the app is in the background and disk backup is allowed, one
                    // size-limited batch is moved from the store to disk synchronously.
                    if (canSaveToDisk() &&
                            ViewStateSource.ViewType.Background == appStateMonitor.getViewType()) {
                        LOGGER.log('d',
                                "Application is on background, this is a good time to save events to database");

                        List<EventSource> events = eventStore.takeBatch(batchSizeLimiter);
                        storeEventsSync(isBatchingEnabled() ? transformEvents(events) : events);
                    }
                }
            }
        } catch (InterruptedException ex) {
            LOGGER.log('w',
                    "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned"
            );
        } finally {
            // Cleared even after an interrupt or early return, so the next fetch isn't blocked.
            currentBatch.clear();
            if (success) {
                clearStorage();
            }
            if (acquired) {
                lock.unlock();
            }
        }
    }


    /**
     * Needs both the diskBackup setting and an enabled dataStore.
     */
    public final boolean canSaveToDisk() {
        return this.diskBackup && dataStore.isEnabled();
    }

    /**
     * Moves records from dataStore into the store as built events; its callers here hold the lock.
     * The finally block empties pendingEvents even if draining or submitting throws, so old
     * records aren't submitted twice.
     */
    public void flushPending() {
        try {
            dataStore.drainTo(pendingEvents);
            submitEvents(pendingEvents);
        } finally {
            pendingEvents.clear();
        }
    }

    /**
     * Sum of the store's getTotalSize and dataStore's getCount, compared against the byte limits.
     */
    public final int queueSize() {
        int currentSize = this.eventStore.getTotalSize();
        return currentSize + dataStore.getCount();
    }

    /**
     * Records the start time in metrics, prepares the record, attaches extra attributes and hands
     * it to dataStore. Only when queueSize passes maxQueueSizeBytes does it take the lock and move
     * records into the store. Then, if the store alone is still at or above the limit, it trims
     * the store.
     */
    @Override
    public void addEvent(EventRecord info) {
        metrics.onSnapshot(info.getStartTime());

        EventRecord.prepare(info);
        applyAttributes(info);
        dataStore.onEvent(info);

        if (queueSize() > maxQueueSizeBytes) {
            boolean acquired = false;

            try {
                acquired = lock.tryLock(5, lockTimeUnit);
                if (acquired) {

                    dataStore.drainTo(pendingEvents);
                    submitEvents(pendingEvents);
                    pendingEvents.clear();

                } else {
                    // With the lock busy, the size check below is skipped for this event.
                    return;
                }
            } catch (InterruptedException ex) {
                LOGGER.log('w',
                        "failed acquiring for method addEvent - queue exceed max size, operation skipped");
            } finally {
                if (acquired) {
                    lock.unlock();
                }
            }

            if (this.eventStore.getTotalSize() < maxQueueSizeBytes) {
                LOGGER.log('i',
                        "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point",
                        eventStore.size());
            } else {
                // Trims one storeSizeCounter-sized batch; this is put off when called on the main
                // thread.
                checkQueueNotExceedMaxSize(storeSizeCounter);
            }
        }
    }

    /**
     * Builds each record through the subclass and enqueues it; a build exception or a false
     * enqueue is logged and the loop continues, so one bad record loses only itself.
     */
    public final void submitEvents(Collection<EventRecord> events) {
        for (EventRecord info: events) {
            boolean sent;

            try {
                EventSource event = buildEvent(info);
                sent = eventStore.enqueue(event);
            } catch (Exception ex) {
                sent = false;
                LOGGER.logException('e', "Exception when build and submitting event from info %s into queue.", ex, info);
            }

            if (!sent) {
                LOGGER.log('w',"Failed inserting event to queue, it might be due to capacity restrictions");
            }

        }
    }

    /**
     * Sends every queued and stored event for storageName. Returns false and calls onError if the
     * queue is busy, the upload fails or anything throws. An empty queue completes at once with
     * true.
     */
    @Override
    public boolean flush(String storageName, FlushHandler.FlushCallback flushCallback) {

        try {
            List<EventSource> events = getAllEvents(storageName);

            if (null == events) {
                if (flushCallback != null) {
                    flushCallback.onError(new EventError("Processing other events.."));
                }
                return false;
            }

            if (events.isEmpty()) {
                if (null != flushCallback) {
                    flushCallback.onComplete();
                }
                return true;
            } else {
                logFlushEvents(events);
            }

            // All events go in a single ServiceRequest.
            ServiceRequest request = new ServiceRequest(0, events);
            UploadResult result = transport.executeRequest(request, requestConfig, batchSizeLimiter);
            if (!result.isSuccess()) {
                LOGGER.log('e', "Flush event failed, about to resubmit events to queue");
                // On failure the events are put back in memory, then trimmed if that pushes the
                // store over maxQueueSizeBytes.
                saveEvents(events);
                if (eventStore.getTotalSize() > maxQueueSizeBytes) {
                    LOGGER.log('w',
                            "After failed flush events events queue size is %d which is greater then %d. about to handle queue size capacity restrictions",
                            eventStore.getTotalSize(), maxQueueSizeBytes);
                    checkQueueNotExceedMaxSize(storeSizeCounter);
                }
            }

            if (result.isSuccess()) {
                if (null != flushCallback) {
                    flushCallback.onComplete();
                }
                return true;
            } else {
                if (null != flushCallback) {
                    flushCallback.onError(new EventError(result.getMessage()));
                }
                return false;
            }

        } catch (Exception ex) {
            // The exception goes to the callback and the method returns false below.
            if (null != flushCallback) {
                flushCallback.onError(ex);
            }
        }
        return false;
    }

    public boolean saveEvents(Iterable<EventSource> events) {
        return eventStore.enqueueAll(events);
    }


    /**
     * On the main thread it only logs and returns, leaving the queue over size until a later call.
     * Otherwise one batch picked by sizePolicy is written to disk when allowed, or removed.
     */
    public final void checkQueueNotExceedMaxSize(SizePolicy sizePolicy) {
        if (threadChecker.isMainThread()) {
            LOGGER.log('w',
                    "Decreasing queue size is delayed as the current operation runs on UI thread");

            return;
        }

        boolean acquired = false;

        try {
            acquired = lock.tryLock(5, lockTimeUnit);
            if (acquired) {
                LOGGER.log('w',
                        "Current event queue size is higher then the max %d size allowed, removing several events",
                        maxQueueSizeBytes);
                if (canSaveToDisk()) {
                    List<EventSource> events = eventStore.takeBatch(sizePolicy);
                    LOGGER.log('d',
                            "Saving %d events to database as an attempt to decrease queue size",
                            events.size()
                    );
                    storeEventsSync(isBatchingEnabled() ? transformEvents(events) : events);
                } else {
                    LOGGER.log('w',
                            "Events are not allowed to be stored in db, events will be deleted");

                    eventStore.removeBatch(sizePolicy);
                }
            }
        } catch (InterruptedException ex) {
            LOGGER.log('w',
                    "failed acquiring for method checkQueueNotExceedMaxSize, operation skipped");
        } finally {
            if (acquired) {
                lock.unlock();
            }
        }
    }



    /**
     * Debug-only summary. Example: an Event with getBatchCount 3, an Event with 0 and a non-Event
     * source give batches 1, preBatchEventsNum 4 and singularEvents 2; a totalSize of 2500 prints
     * as 2 Kb by integer division.
     */
    public final void logFlushEvents(List eventEntries) {
        if (LOGGER.isDebugEnabled()) {
            int totalEvents = 0;
            int totalSize = 0;

            int preBatchEventsNum = 0;
            int singularEvents = 0;
            int batches = 0;

            int encryptedEvents = 0;

            for (Object o : eventEntries) {

                EventSource e = (EventSource) o;
                totalEvents++;
                totalSize += e.getSize();


                if (e instanceof Event) {
                    Event ev = (Event) e;

                    encryptedEvents += ev.isEncrypted() ? 1 : 0;

                    int batchEvents = ev.getBatchCount();
                    if (batchEvents > 0) {
                        batches++;
                        preBatchEventsNum += batchEvents;
                    } else {
                        preBatchEventsNum++;
                        singularEvents++;
                    }
                } else {
                    singularEvents++;
                }
            }
            LOGGER.log('d',
                    "FLUSH_EVENTS events total num: "
                            + totalEvents + ", size: " + totalSize / 1000 + " Kb" +
                            ", preBatchEventsNum: " + preBatchEventsNum +
                            ", batchedEvents: " +  batches +
                            ", singularEvents: " + singularEvents +
                            ", encryptedEvents: " + encryptedEvents);

        }
    }

    /**
     * Attaches extra attributes only when there are 1 to 9; with 10 or more none are attached. The
     * finally block clears them either way, so attributes reach at most one event.
     */
    public final void applyAttributes(EventRecord info) {
        try {
            if (!extraAttributes.isEmpty() && extraAttributes.size() < MAX_SIZE_ATTRIBUTES) {
                info.putProperties(extraAttributes);
            }
        } finally {
            extraAttributes.clear();
        }
    }

    /**
     * Each event id followed by a space, for the error message in nextEventsBulk.
     */
    public final String describeCurrentBatch() {
        StringBuilder builder = new StringBuilder();
        for (Object e: currentBatch) {
            EventSource event = (EventSource) e;
            builder.append(event.getId());
            builder.append(" ");
        }
        return builder.toString();
    }

    public final boolean hasPendingBatch() {
        return currentBatch.size() > 0;
    }
}
