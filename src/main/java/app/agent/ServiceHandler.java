/*
 * Serves upload work requests that arrive as key/value maps: handleRequest reads a ResultReceiver
 * and session state from the map, parseRequest turns the map into a ServiceRequest, the
 * ServiceSessionManager executes it, and sendResult reports the outcome as a Bundle. Type 1
 * requests load events from a ReportStore created on first use, type 0 unpacks Parcelable events
 * carried in the map, and type 5 drains a static pending list. handleRequest replies with a
 * failure unless init has succeeded, and all Context use goes through a weak reference and stops
 * once the Context is collected.
 */
package app.agent;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import agent.transport.EventService;
import agent.transport.ServiceMetadataStore;
import agent.transport.ServiceRequest;
import agent.transport.ServiceSessionManager;
import app.config.Config;
import app.config.SessionConfigManager;
import app.event.BatchSizePolicy;
import app.event.ParcelableEvent;
import app.event.EventSource;
import app.locale.CollectionUtils;
import app.locale.ConfigPreferences;
import app.locale.ObjectUtils;
import app.reports.ReportStore;
import app.reports.ReportStoreFactory;
import logging.Logger;
import logging.LoggerFactory;
import upload.UploadResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceHandler {
    public static final Logger logger = LoggerFactory.getLogger(ServiceHandler.class);

    /**
     * Set by init: true once init completes with a live Context, even when metadata loading
     * failed; false after an exception or a null Context.
     */
    public boolean initialized = false;

    /**
     * Holds the result of ServiceMetadataStore.load from the last init.
     */
    public boolean ready = false;
    public WeakReference contextRef;
    public ServiceSessionManager dispatcher;
    public ReportStore storage;

    /**
     * The concrete Context class, passed to ServiceMetadataStore during init.
     */
    public Class contextClass;

    /**
     * With a null Context, contextRef and dispatcher stay null; init then catches the resulting
     * exception and records initialized as false.
     */
    public ServiceHandler(Context context) {
        if (context != null) {
            this.contextRef = new WeakReference(context);
            this.dispatcher = new ServiceSessionManager(context);
            this.contextClass = context.getClass();
        }
    }

    /**
     * Copies each entry into a new Bundle with putString; an empty map yields an empty Bundle.
     */
    public static Bundle toBundle(Map<String, String> stringMap) {
        Bundle bundle = new Bundle();
        Set entries = stringMap.entrySet();
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            bundle.putString((String)entry.getKey(), (String)entry.getValue());
        }

        return bundle;
    }

    /**
     * Accepts an EventSource directly or unwraps a ParcelableEvent; any other type, including
     * null, yields null, and parseRequest still adds that null to its event list.
     */
    public static EventSource toEvent(Parcelable parcelable) {
        EventSource event = null;
        if (parcelable instanceof EventSource) {
            event = (EventSource)parcelable;
        } else if (parcelable instanceof ParcelableEvent) {
            event = ((ParcelableEvent)parcelable).getEvent();
        }

        return event;
    }

    /**
     * Creates the store on first use through ReportStoreFactory and caches it; returns null while
     * no store exists and the Context has been collected, but once cached the store is returned
     * even after the Context is gone.
     */
    public final ReportStore getStorage() {
        Context context = (Context)this.contextRef.get();
        if (this.storage == null && context != null) {
            this.storage = (new ReportStoreFactory(context)).createStore();
        }

        return this.storage;
    }

    /**
     * Returns null when no storage can be created; parseRequest then leaves the event list empty.
     */
    public final List queryStorage(String sessionId, List<Long> eventsIds) {
        return this.getStorage() != null ? (List) this.getStorage().getBySessionAndIds(sessionId, eventsIds) : null;
    }

    /**
     * Packs the outcome into a Bundle: the success flag always, securityBreach only when set, the
     * token bundles and customData only when non-empty. It is sent with a fixed result code; when
     * the receiver or the result is null nothing is sent and only an error is logged.
     */
    public void sendResult(ResultReceiver resultReceiver, UploadResult result, Map<String, String> tokens, Map<String, String> additionalTokens, int requestType) {
        if (resultReceiver != null && result != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result.isSuccess());
            if (result.isSecurityBreach()) {
                bundle.putBoolean("securityBreach", true);
            }

            bundle.putInt("completedEvents", result.getCompletedEvents());
            bundle.putInt("duration", result.getDuration());
            bundle.putInt("size", result.getSize());
            // Echoes the request type back; callers pass -1 when the type could not be read.
            bundle.putInt("Request", requestType);
            if (tokens != null && !tokens.isEmpty()) {
                bundle.putBundle("token", toBundle(tokens));
            }

            if (additionalTokens != null && !additionalTokens.isEmpty()) {
                bundle.putBundle("additionalToken", toBundle(additionalTokens));
            }

            String customData = result.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                bundle.putString("customData", customData);
            }

            resultReceiver.send(85492, bundle);
        } else {
            logger.log('e', "Can't send result response resultReceiver is NULL ");
        }

    }

    /**
     * A missing Request entry becomes type -1. Type 2 carries no events, type 0 takes the
     * Parcelable list under events, type 1 loads stored events by session and ids and returns null
     * if either is missing or the id list is empty, type 5 takes the static pending events, and
     * any other type gets an empty event list.
     */
    public ServiceRequest parseRequest(Map<String, Object> dataMap) {
        // Throws ClassCastException if Request holds something other than an Integer;
        // handleRequest catches that and replies with a failure.
        Integer requestType = (Integer) dataMap.get("Request");
        int type;
        if (requestType != null) {
            type = requestType;
        } else {
            type = -1;
        }

        if (type == 2) {
            return new ServiceRequest(type);
        } else {
            List<EventSource> requestEvents = new ArrayList();
            if (type != 0) {
                if (type == 1) {
                    Object value = dataMap.get("event_ids");
                    // instanceof also rejects null, so a missing key and a value of the wrong type
                    // both end here.
                    if (!(value instanceof List)) {
                        logger.log('w', "can't work with empty eventIds");
                        return null;
                    }

                    List eventsIds = (List)value;
                    if (eventsIds.isEmpty()) {
                        logger.log('w', "can't work with empty eventIds");
                        return null;
                    }

                    value = dataMap.get("session");
                    if (!(value instanceof String)) {
                        logger.log('w', "can't work with empty sessionId");
                        return null;
                    }

                    String sessionId = (String)value;
                    // A null result (no storage available) leaves the list empty rather than
                    // failing the request.
                    List<EventSource> actualEvents = this.queryStorage(sessionId, eventsIds);
                    if (actualEvents != null) {
                        requestEvents.addAll(actualEvents);
                    }
                } else if (type == 5) {
                    try {
                        if (ServiceRequest.pendingEvents != null) {
                            requestEvents.addAll(ServiceRequest.pendingEvents);
                        }
                    } finally {
                        ServiceRequest.pendingEvents = null;
                    }
                }
            } else {
                Object value = dataMap.get("events");
                if (value instanceof List) {
                    // Each element is cast to Parcelable, so an element of another type throws
                    // ClassCastException, which handleRequest catches.
                    for (Parcelable parcelable : (List<Parcelable>) value) {
                        requestEvents.add(toEvent(parcelable));
                    }
                }
            }

            return new ServiceRequest(type, requestEvents);
        }
    }

    /**
     * Loads service metadata for the Context and, when it loaded or no application Context is held
     * yet, publishes this Context to AppContextHolder and loads the stored configuration. Any
     * Exception marks the handler uninitialized instead of propagating.
     */
    public void init() {
        try {
            Context context = (Context)this.contextRef.get();
            if (context != null) {
                logger.log('d', "%s Init", this.getClass().getSimpleName());
                Map configurations = new HashMap();
                ServiceMetadataStore metadata = new ServiceMetadataStore(context, this.contextClass, configurations);
                this.ready = metadata.load();
                // Example: if load returns false while AppContextHolder already holds a live
                // Context, that Context is kept and no configuration is loaded, yet initialized
                // still becomes true below.
                if (this.ready || AppContextHolder.isContextCleared()) {
                    AppContextHolder.setContext(context);
                    this.loadConfiguration();
                }

                logger.log('d', "%s init successfully", this.getClass().getSimpleName());
                this.initialized = true;
            } else {
                logger.log('d', "Failed init %s, context is null", this.getClass().getSimpleName());
                this.initialized = false;
            }
        } catch (Exception e) {
            logger.logException('e', "Failed init %s", e, this.getClass().getSimpleName());
            this.initialized = false;
        }

    }

    /**
     * Each path that cannot complete the upload replies with UploadResult.FAILURE together with
     * the dispatcher's current session and additional tokens; a successful run replies with the
     * dispatcher's own result.
     */
    public void handleRequest(Map<String, Object> map) {
        ResultReceiver resultReceiver = null;
        ServiceRequest request = null;

        try {
            // The receiver is read before parsing so that the failure reply in the catch block can
            // still reach it.
            resultReceiver = (ResultReceiver) CollectionUtils.getValueOr(map, "receiver", null);
            request = this.parseRequest(map);
        } catch (Exception e) {
            logger.logException('e', "Failed parsing work request using dataMap %s", e, ObjectUtils.describe(map));
            // No request could be parsed, so the request type is unknown.
            this.sendResult(resultReceiver, UploadResult.FAILURE, this.dispatcher.getSessionTokens(), this.dispatcher.getAdditionalTokens(), -1);
            return;
        }

        EventService.SessionState sessionState = null;

        try {
            // A failed cast is only logged: sessionState stays null and the request is answered
            // with a failure in the else branch below.
            sessionState = (EventService.SessionState) CollectionUtils.getValueOr(map, "agentMetadata", null);
        } catch (Exception e) {
            logger.logException('e', "Exception when trying to parse dataMap %s", e, ObjectUtils.describe(map));
        }

        if (sessionState != null && resultReceiver != null) {
            try {
                if (!this.isInitialized()) {
                    logger.log('w', "Northwind Job initialization process failed aborting service request...");
                    this.sendResult(resultReceiver, UploadResult.FAILURE, this.dispatcher.getSessionTokens(), this.dispatcher.getAdditionalTokens(), request.getRequestType());
                    return;
                }

                // The batch size policy is rebuilt from the current config on every request, so
                // config changes apply to the next upload.
                BatchSizePolicy batchSizePolicy = BatchSizePolicy.createFromConfig((Config)dispatcher.getService(11));
                UploadResult result = dispatcher.executeRequest(request, sessionState, batchSizePolicy);
                this.sendResult(resultReceiver, result, this.dispatcher.getSessionTokens(), this.dispatcher.getAdditionalTokens(), request.getRequestType());
            } catch (Exception e) {
                logger.logException('e', "Exception when trying to perform action %s", e, CollectionUtils.getValueOr(map, "Request", -1));
                this.sendResult(resultReceiver, UploadResult.FAILURE, this.dispatcher.getSessionTokens(), this.dispatcher.getAdditionalTokens(), (Integer) CollectionUtils.getValueOr(map, "Request", -1));
            }

        } else {
            logger.log('e', "cant parse agent metadata and resultReceiver using dataMap %s", ObjectUtils.describe(map));
            // request can be null here when parseRequest rejected the map, so the type is read from
            // the map.
            int requestType = (Integer) CollectionUtils.getValueOr(map, "Request", -1);
            this.sendResult(resultReceiver, UploadResult.FAILURE, this.dispatcher.getSessionTokens(), this.dispatcher.getAdditionalTokens(), requestType);
        }
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reads the marshaled configuration string from ConfigPreferences and hands it to a new
     * SessionConfigManager. When the string is empty, the Context is gone or anything throws,
     * nothing is loaded and only a message is logged.
     */
    public final void loadConfiguration() {
        logger.log('i', "Creating user configuration from storage");

        try {
            Context context = (Context)this.contextRef.get();
            if (context != null) {
                ConfigPreferences preferences = new ConfigPreferences(context);
                String marshaled = preferences.getString("clarisite_configuration");
                if (!TextUtils.isEmpty(marshaled)) {
                    SessionConfigManager configManager = new SessionConfigManager();
                    configManager.loadConfig(marshaled, 1);
                } else {
                    logger.log('w', "No Configuration on preference storage, using default.");
                }
            } else {
                logger.log('w', "context is null, using default config.");
            }
        } catch (Exception e) {
            logger.log('e', "Exception %s when building configuration, using default config", e.getMessage());
        }

    }

}
