/*
 * Turns recorded event records into outgoing events, and moves batches of events through a
 * persistent report store. Before building an event, it encrypts masked text and attaches the
 * latest configuration snapshot, which is used only once. applyConfig creates reportStore, so it
 * has to run before the store methods; onAgentStarted supplies the session id and hash that
 * buildEvent and getStorageName use. storeEventsSync sets hasPendingEvents, and loadEvents clears
 * it when a page comes back short, so later loads can skip the store. nextEventsFromDb writes a
 * batch and records its ids and session in sentIds and lastSessionId, and nextEventsPaired keeps
 * returning that pair until the ids are cleared.
 */
package app.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.config.Config;
import app.config.EncryptedConfiguration;
import app.config.FeatureCapabilities;
import app.config.RecordPolicy;
import app.metrics.DeviceStateChecker;
import app.errors.HookException;
import app.errors.ProfilingException;
import app.event.Event;
import app.event.EventImpl;
import app.event.EventQueue;
import app.event.EventRecord;
import app.event.SessionListener;
import app.event.TextInfo;
import app.locale.CollectionUtils;
import app.locale.OrientationUtils;
import app.monitor.FeatureFlag;
import app.monitor.LightModeController;
import app.monitor.MaskPropertyBuilder;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;
import app.navigation.ViewStateSource;
import app.payload.EventBuilder;
import app.reports.DatabaseCrawler;
import app.reports.Encryptor;
import app.reports.EventStore;
import app.reports.ReportStore;
import app.reports.ReportStoreFactory;
import app.scheduler.TaskScheduler;
import app.device.DomInfoProvider;
import app.deviceinfo.ViewDescription;
import agent.transport.EventBatcher;
import agent.transport.EventService;
import agent.transport.ServiceSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class EventBatchManager extends AbstractEventQueue implements EventStore, MonitorLifecycle {

    /**
     * Returned by nextEventsFromDb when it is given an empty batch.
     */
    public static final Pair emptyOrNoopPair=Pair.create("NOOP", Collections.emptyList());
    /**
     * Metric names handed to the event builder so it leaves them out. The set is rebuilt on every
     * applyConfig, so it reflects only the latest config.
     */
    public final Collection disabledMetrics=new HashSet();
    public String sessionId;
    public String sessionHash;
    public final MaskPropertyBuilder batchBuilder;
    public final Context context;
    public final FeatureCapabilities featureFlags;
    public final ServiceLocator serviceRegistry;
    public EventBatcher eventSerializer;
    /**
     * Filled with ids by reportStore.write in nextEventsFromDb. While it is non-empty,
     * nextEventsPaired replays it instead of asking the superclass. clearStorage and the next sync
     * empty it.
     */
    public final List sentIds=new ArrayList();
    /**
     * Kinds that do not receive the configuration snapshot. The one exception is a userEvent whose
     * action is not PageUnload.
     */
    public final Set excludedKinds=new HashSet(Arrays.asList(new EventKind[] {EventKind.debug, EventKind.rawCapture, EventKind.userEvent}));
    public String lastSessionId=null;
    public boolean batchReporting=false;
    /**
     * -1 means no configuration source is known; getConfigurationType reads 0 as remote and 1 as
     * local.
     */
    public int configSource=-1;
    /**
     * Set by applyConfig. The first eligible event carries it, and then it is set back to null.
     */
    public Map configSnapshot;
    public boolean hasPendingEvents;
    public ReportStore reportStore;

    @Override
    public String getStorageName() {
        return this.sessionId;
    }

    @Override
    public void clearStorage() {
        this.sentIds.clear();
    }

    /**
     * Returns null for empty text, a null encryptor, or a null encryption result. Otherwise it
     * wraps the Base64 text, which has no line breaks, so an encoded value X becomes "__ENC_X_".
     */
    public final String encryptValue(EncryptedConfiguration config, String textValue, Encryptor encryptor) {
        if(!TextUtils.isEmpty(textValue) && encryptor != null) {
            byte[] encrypted = config.encrypt(textValue, encryptor);
            if(encrypted != null) {
                String encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                if(encryptedBase64 != null) {
                    return String.format("__ENC_%s_", new Object[]{encryptedBase64});
                }
            }
        }

        return null;
    }

    /**
     * With includeOther set and nothing pending, the store is not queried. Loaded events are
     * removed from the store so they are not returned again.
     */
    public final Collection loadEvents(String sessionId, int limit, boolean includeOther) {
        // When includeOther is false, the pending flag is ignored and the store is always queried.
        if(includeOther && !this.hasPendingEvents) {
            return Collections.emptyList();
        } else {
            Collection events = this.reportStore.queryBySession(sessionId, limit);
            if(!CollectionUtils.isNullOrEmpty(events)) {
                this.reportStore.deleteEvents(events);
            }

            if(includeOther) {
                // For example, with limit 50, a result of 50 keeps the flag true because more may
                // remain. A result of 12, or none, sets it false, so the next includeOther call
                // returns empty without a query.
                this.hasPendingEvents = !CollectionUtils.isNullOrEmpty(events) && events.size() == limit;
            }

            return events;
        }
    }

    public final String extractSessionId(List events) {
        // The first event's session id stands for the whole batch; an empty list gives null.
        return !events.isEmpty()?((Event)events.get(0)).getSessionId():null;
    }

    public EventBatchManager(Context context, ViewStateSource viewSource, EventQueue memoryQueue, RecordPolicy recordingPolicy, SessionListener sessionListener, MaskPropertyBuilder batchBuilder, TaskScheduler scheduler, EventService.SessionState hookEvents, FeatureCapabilities featureFlags, DeviceStateChecker deviceInfoChecker, LightModeController lightModeController, ServiceSessionManager serviceSessionManager, ServiceLocator serviceRegistry, EventBatcher eventSerializer) {
        super(viewSource, memoryQueue, recordingPolicy, sessionListener, serviceSessionManager, scheduler, hookEvents, deviceInfoChecker, lightModeController);
        this.batchBuilder = batchBuilder;
        this.context = context;
        this.featureFlags = featureFlags;
        this.serviceRegistry = serviceRegistry;
        this.eventSerializer = eventSerializer;
    }

    @Override
    public Event buildEvent(EventRecord event) {
        this.encryptFields(event);
        EventBuilder.EventBuilderStep builder = EventBuilder.newBuilder().setSessionHash(this.sessionHash).setJsonData(event.getJsonData()).setRequestConfig(this.requestConfig.getConfigJson()).setSessionState(event.getSessionState()).setEventType(event.getEventType()).setPageTitle(event.getPageTitle()).setContentInfo(event.getContentInfo()).setDeviceInfo(event.getDeviceInfo()).setSharedElements(event.getSharedElements()).setHiddenElements(event.getHiddenElements(), event.isFlagged()).setNodes(event.getNodes()).setContextInfo(event.getContextInfo()).setGestureType(event.getScreenNames().getBestName()).setFinished(event.getScreenRules().isHighLevel() || event.isFinished()).setDurationMs(event.getDurationMs()).setMetadata(this.buildConfigurationMetadata(event)).setText(event.getText());
        return new EventImpl(event.getName(), event.getEventType(), event.getSessionUuid(), builder.build(this.buildOrientationMetadata(event), this.disabledMetrics), event.getSnapshot(), event.getPageTitle(), event.getScreenId());
    }

    public final void encryptFields(EventRecord event) {
        // Looks up the service registered under id 20 in the registry. Its handler pair holds a
        // page-title string first and, second, a map from transformation name to Encryptor.
        EncryptedConfiguration encryptedConfiguration = (EncryptedConfiguration)this.serviceRegistry.getService(20);
        Pair encryptionDetails = encryptedConfiguration.getAllHandlers();
        if(!CollectionUtils.isNullOrEmpty(event.getHiddenElements())) {
            Iterator hiddenElements = event.getHiddenElements().iterator();

            while(hiddenElements.hasNext()) {
                TextInfo textInfo = (TextInfo)hiddenElements.next();
                // Only elements flagged for rendering are encrypted. When encryptValue returns
                // null, the element keeps its plain text and no encrypted text is set.
                if(textInfo.isRender()) {
                    String encryptedText = this.encryptValue(encryptedConfiguration, textInfo.getText(), (Encryptor)((Map)encryptionDetails.second).get(textInfo.getTransformation()));
                    if(encryptedText != null) {
                        textInfo.setEncryptedText(encryptedText);
                    }
                }
            }

            // The title is replaced whenever hidden elements exist, even if none of them was
            // actually encrypted.
            event.setPageTitle((String)encryptionDetails.first);
        }

        // This applies only when the target view is marked encrypted and the content is a
        // ViewDescription. Text, hint and value are each passed through encryptValue, and for an
        // empty field that call gives null, which is what goes to the builder.
        if(event.getTargetViewInfo() != null && event.getTargetViewInfo().isEncrypted() && event.getContentInfo() instanceof ViewDescription) {
            ViewDescription viewDesc = (ViewDescription)event.getContentInfo();
            Encryptor encryptor = (Encryptor)((Map)encryptionDetails.second).get(event.getTargetViewInfo().getTransformation());

            try {
                event.setContentInfo(ViewDescription.toBuilder(viewDesc).setText(this.encryptValue(encryptedConfiguration, viewDesc.getText(), encryptor)).setHint(this.encryptValue(encryptedConfiguration, viewDesc.getHint(), encryptor)).setValue(this.encryptValue(encryptedConfiguration, viewDesc.getValue(), encryptor)).build());
                event.setPageTitle((String)encryptionDetails.first);
            } catch (JSONException e) {
                // The builder's checked JSONException is wrapped in the unchecked HookException
                // and thrown.
                throw new HookException(e);
            }
        }

    }

    public final Map buildOrientationMetadata(EventRecord event) {
        HashMap configMap = new HashMap();
        // Holds one entry, "orientation", made by passing the event index through
        // OrientationUtils.
        configMap.put("orientation", OrientationUtils.orientationToString(event.getEventIndex()));
        return configMap;
    }

    public final Map buildConfigurationMetadata(EventRecord event) {
        HashMap metadata = new HashMap();
        // For example, a debug event is skipped and the snapshot is kept, a userEvent with a Tap
        // action gets it, and a userEvent with PageUnload is skipped. getConfigurationType must be
        // called before configSource is reset, or it would return null.
        if(this.configSnapshot != null && !this.configSnapshot.isEmpty() && (!this.excludedKinds.contains(event.getEventType()) || event.getEventType() == EventKind.userEvent && !event.getActionType().equals(ActionType.PageUnload))) {
            metadata.put("configuration", this.configSnapshot);
            metadata.put("configurationType", this.getConfigurationType());
            this.configSnapshot = null;
            this.configSource = -1;
        }

        if(event.getProperties() != null && !event.getProperties().isEmpty()) {
            // The event's own properties are added last, so a property with the same key as a
            // config entry replaces it.
            metadata.putAll(event.getProperties());
        }

        return metadata;
    }

    public final String getConfigurationType() {
        switch(this.configSource) {
            case 0:
                return "remote";
            case 1:
                return "local";
            default:
                return null;
        }
    }

    @Override
    public int storeEventsSync(Collection events) {
        int persistedCount = this.reportStore.write(events);
        LOGGER.log('d', "%d events were persisted", new Object[]{Integer.valueOf(persistedCount)});
        // Marks pending when this write stored at least one event; an empty write leaves it as it was.
        this.hasPendingEvents = this.hasPendingEvents || persistedCount > 0;
        return persistedCount;
    }

    @Override
    public Collection loadEvents(String sessionId, int limit) {
        // A limit of Integer.MAX_VALUE means an unbounded load, which always queries the store.
        // Any other limit lets the pending flag decide.
        return this.loadEvents(sessionId, limit, limit != Integer.MAX_VALUE);
    }

    @Override
    public void onQueueDispatched() {
    }

    @Override
    public Pair nextEventsPaired() {
        // Until sentIds is cleared, the same session and ids are returned again on each call.
        return !this.sentIds.isEmpty()?Pair.create(this.lastSessionId, this.sentIds):super.nextEventsPaired();
    }

    @Override
    public void onCrawlingFailure() {
        LOGGER.log('w', "onCrawlingFailure");
    }

    @Override
    public boolean isBatchReporting() {
        return this.batchReporting;
    }

    @Override
    public boolean isBatchingEnabled() {
        return this.isBatchReporting();
    }

    @Override
    public void onAgentStopped() {
    }

    @Override
    public boolean enqueueChunk(Iterable events) {
        // saveEvents belongs to the superclass. A failure is only logged, with the chunk size, and
        // then reported back to the caller.
        boolean enqueuedSuccessfully = this.saveEvents(events);
        if(!enqueuedSuccessfully) {
            LOGGER.log('e', "Failed adding chunk of %d events into the event queue", new Object[]{Integer.valueOf(((Collection)events).size())});
        }

        return enqueuedSuccessfully;
    }

    @Override
    public Collection transformEvents(List batch) {
        return this.eventSerializer.batch(batch);
    }

    @Override
    public void applyConfig(Config config) {
        // The superclass applies its settings first; diskBackup and scheduler come from there.
        super.applyConfig(config);
        // The snapshot is a shallow copy of the config map, used up by the next eligible event in
        // buildConfigurationMetadata.
        this.configSnapshot = new HashMap(config.toMap());
        this.configSource = config.getSource();
        // takeSnapshot defaults to true. When it is false, pending events are flushed, visual
        // payloads are switched off through a static call on EventImpl, and every stored event
        // drops its visual payload and commits its model data.
        if(!((Boolean)config.getOrDefault("takeSnapshot", Boolean.TRUE)).booleanValue()) {
            this.flushPending();
            EventImpl.disableVisualPayloads();
            Iterator storedEvents = this.storeIterable().iterator();

            while(storedEvents.hasNext()) {
                Event event = (Event)storedEvents.next();
                event.clearVisualPayload();
                event.commitModelData();
            }
        }

        this.disabledMetrics.clear();
        // CPU monitoring defaults to on; turning it off adds "cpu" to the excluded metrics.
        if(!((Boolean)config.getOrDefault("monitorMetrics.cpu", Boolean.TRUE)).booleanValue()) {
            this.disabledMetrics.add("cpu");
        }

        if(this.diskBackup) {
            try {
                LOGGER.log('i', "disk backup is permitted. preceding with database crawling task.");
                // Schedules the database crawler once, as a Custom task with no delay. A
                // ProfilingException is logged rather than thrown, so the rest of the config is
                // still applied.
                this.scheduler.scheduleOnce(new DatabaseCrawler(this, this.context), TaskScheduler.TaskType.Custom, false, 0L);
            } catch (ProfilingException e) {
                LOGGER.logException('e', "failed performing database crawling task", e);
            }
        }

        this.batchReporting = this.featureFlags.isEnabled(FeatureFlag.batchReporting);
        // A new store is created on every config. Every method that reads or writes reportStore
        // depends on this having run.
        this.reportStore = (new ReportStoreFactory(this.context)).createStore();
    }

    @Override
    public void persistCrashEvent(List batch, EventRecord crashEvent, boolean appendBatch) {
        // Adds the built crash event to the caller's own list, then runs the loader built over
        // that list.
        batch.add(this.buildEvent(crashEvent));
        this.batchBuilder.buildServiceLoader(batch, appendBatch).execute();
    }

    @Override
    public void onAgentStarted(ServiceLocator services) {
        // Takes the session id and hash from the service registered under id 22.
        DomInfoProvider domInfoProvider = (DomInfoProvider)services.getService(22);
        this.sessionId = domInfoProvider.getSessionId();
        this.sessionHash = domInfoProvider.getSessionHash();
    }

    @Override
    public Pair nextEventsFromDb(List events) {
        // Cleared first, so an empty batch leaves sentIds empty and nextEventsPaired falls back to
        // the superclass.
        this.sentIds.clear();
        if(events.isEmpty()) {
            return emptyOrNoopPair;
        } else {
            // The write also fills sentIds with the ids of the stored events.
            this.reportStore.write(events, this.sentIds);
            this.lastSessionId = this.extractSessionId(events);
            if(this.lastSessionId == null) {
                // This check comes after the write, so by the time it throws, the events and
                // sentIds have already been filled.
                throw new IllegalStateException("Unexpected state batch with no session id");
            } else {
                LOGGER.log('d', "Synced batch for session %s of ids %s to db", new Object[]{this.lastSessionId, this.sentIds});
                return Pair.create(this.lastSessionId, this.sentIds);
            }
        }
    }
}
