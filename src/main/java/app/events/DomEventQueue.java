/*
 * Concrete queue for events built from DOM records, with no database behind it. Storage hooks do
 * nothing useful: getStorageName and loadEvents return null, so refills and flushes read nothing
 * from storage. storeEventsSync only logs, batching is off, and nextEventsFromDb throws, so
 * nextEventsPaired fails after draining. On termination a single event is built from the crash
 * record and sent through domEventDispatcher.
 */
package app.events;

import android.content.Context;
import android.util.Pair;

import app.config.Config;
import app.config.RecordPolicy;
import app.event.Event;
import app.event.EventImpl;
import app.event.EventQueue;
import app.event.EventRecord;
import app.event.EventSource;
import app.event.SessionListener;
import app.monitor.LightModeController;
import app.monitor.MaskPropertyBuilder;
import app.navigation.ViewStateSource;
import app.scheduler.TaskScheduler;
import app.payload.EventBuilder;

import agent.transport.EventService;
import agent.transport.ServiceSessionManager;

import app.device.DeviceInfoProvider;
import app.device.DomInfoProvider;
import logging.Logger;
import logging.LoggerFactory;
import app.metrics.DeviceStateChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DomEventQueue extends AbstractEventQueue {

    /**
     * Logs under AbstractEventQueue's name and hides the base class field of the same name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractEventQueue.class);
    
    public final Context context;
    public final DomInfoProvider domInfoProvider;
    public final MaskPropertyBuilder domEventDispatcher;

    public DomEventQueue(Context context,
                  DomInfoProvider domInfoProvider,
                  ViewStateSource stateMonitor,
                  EventQueue eventStore,
                  RecordPolicy networkState,
                  SessionListener dataStore,
                  ServiceSessionManager transport,
                  TaskScheduler scheduler,
                  EventService.SessionState requestConfig,
                  MaskPropertyBuilder domEventDispatcher,
                  DeviceStateChecker metrics,
                  LightModeController lightModeController) {
        super(stateMonitor, eventStore, networkState,
                dataStore, transport, scheduler,
                requestConfig, metrics, lightModeController
        );
        this.context = context;
        this.domInfoProvider = domInfoProvider;
        this.domEventDispatcher = domEventDispatcher;
    }

    @Override
    public String getStorageName() {
        return null;
    }

    @Override
    public void clearStorage() {
    }


    /**
     * Builds an event from the record's screen name, timestamp, name, value and details plus
     * device info from context; the payload gets an empty props map and empty emptyEx set.
     */
    public final Event buildDomEvent(EventRecord info) {
        EventBuilder.EventBuilderStep builder = EventBuilder
                .newBuilder()
                .setDeviceInfo(DeviceInfoProvider.getDeviceInfo(context))
                .setScreenName(info.getScreenName())
                .setTimestamp(info.getTimestamp())
                .setName(info.getName())
                .setValue(info.getValue())
                .setDetails(info.getDetails());

        Set emptyEx = Collections.emptySet();
        Map<String,
                String> props = Collections.emptyMap();


        return new EventImpl(domInfoProvider.getEventType(),
                info.getName(),
                info.getSequenceNumber(),
                builder.build(props, emptyEx),
                info.getSessionId(),
                null,
                info.getAttributes()
        );
    }


    @Override
    public int storeEventsSync(Collection<EventSource> events) {
        LOGGER.log('i', "Dom coordinator onStoreEventsSync, not supported at the moment");
        // Nothing is stored; the base class ignores this return value.
        return -1;
    }

    @Override
    public Collection loadEvents(String storageName, int amount) {
        return null;
    }

    @Override
    public boolean isBatchingEnabled() {
        return false;
    }

    @Override
    public Collection transformEvents(List<EventSource> info) {
        return info;
    }

    @Override
    public void applyConfig(Config config) {
        LOGGER.log('i', "onConfig");
        super.applyConfig(config);
    }

    @Override
    public void persistCrashEvent(List<EventSource> eventsBatch, EventRecord info, boolean success) {
        // eventsBatch is not used; only the crash record itself is built and sent, with success
        // passed through to buildServiceLoader.
        List<EventSource> events = new ArrayList<>();
        events.add(buildDomEvent(info));
        domEventDispatcher.buildServiceLoader(events, success).execute();
    }

    @Override
    public EventSource buildEvent(EventRecord info) {

        // Reuses an event already attached to the record and builds one only when there is none.
        EventSource event = info.getEvent();
        return null != event ? event : buildDomEvent(info);
    }

    @Override
    public Pair nextEventsFromDb(List<EventSource> events) {
        throw new UnsupportedOperationException("Dom Blob events does not support db integration");
    }
}
