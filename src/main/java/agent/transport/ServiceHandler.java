/*
 * Sends event and event-id requests to a background service and routes each reply back to the
 * caller's callback. The current RequestFactory builds each request, which is tagged with its
 * type, a ResultReceiver and the session state before it is sent. At most one callback per request
 * type waits in pendingCallbacks at a time. Replies arrive on a dedicated handler thread, which
 * handles security-breach flags, session tokens and additional tokens before clearing and calling
 * that type's callback. applyConfig can replace the request factory, switch between parceled and
 * batch event delivery, and set or clear the session user id.
 */
package agent.transport;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.event.EventImpl;
import app.event.EventSource;
import app.event.ParcelableEvent;
import app.locale.UrlUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.MaskPropertyBuilder;
import app.monitor.MonitorLifecycle;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;

public class ServiceHandler implements EventService, MonitorLifecycle, ConfigSubscriber {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceHandler.class);
    public final Context context;
    public final SessionState sessionState;
    /**
     * Holds one slot per request type, indexed like REQUEST_NAMES, and a non-null slot means an
     * answer for that type is still awaited. Atomic operations let the caller's thread register
     * and the handler thread clear without a lock.
     */
    public final AtomicReferenceArray pendingCallbacks;
    public final MetadataStore metadataStore;
    public final MaskPropertyBuilder configLoaderFactory;
    public final HandlerThread handlerThread;
    public final ViewStackManager settings;
    public ResultReceiver resultReceiver;
    public RequestFactory requestFactory;
    public final Task breachListener;
    /**
     * When true, events go out as type 0 with the events parceled into the request. When false,
     * they go out as type 5 through a static field. applyConfig recomputes it.
     */
    public boolean useRpc = true;

    public ServiceHandler(Context context,
                          SessionState sessionState,
                          MetadataStore metadataStore,
                          MaskPropertyBuilder configLoaderFactory,
                          ViewStackManager settings,
                          Task breachListener) {
        this.context = context;
        this.sessionState = sessionState;
        pendingCallbacks = new AtomicReferenceArray(REQUEST_NAMES.length);
        this.metadataStore = metadataStore;
        this.requestFactory = metadataStore.createRequestFactory();
        this.configLoaderFactory = configLoaderFactory;
        this.settings = settings;
        this.handlerThread = new HandlerThread("ClarisiteService.Handler");
        this.handlerThread.start();
        // Binding the receiver to the handler thread's looper makes onReceiveResult run on that
        // thread, not on the thread that sent the request.
        resultReceiver = new ResultListener(new Handler(handlerThread.getLooper()));
        this.breachListener = breachListener;
    }

    @Override
    public boolean hasResult(int requestType) {
        return pendingCallbacks.get(requestType) != null;
    }

    @Override
    public void sendEvents(final List<EventSource> events, ResultCallback callback) {
        // request types index REQUEST_NAMES: 0 is "Event", 5 is "BatchEvent"
        int taskType = useRpc ? 0 :  5;

        registerCallback(taskType, callback);
        RequestBuilder builder = buildRequest(taskType);
        // Events are marked batch-enabled only when the session has an app version; a null version
        // marks every event false.
        boolean batchEnabled = sessionState.getAppVersion() != null;
        for (EventSource event : events) {
            event.setBatchEnabled(batchEnabled);
        }
        if (0 == taskType) {
            builder.putParcelableList("events", toParcelableList(events));
        }else{
            // For type 5 the events are not put into the request but left in the shared static
            // field. A later type 5 send overwrites that list.
            ServiceRequest.pendingEvents = events;
        }
        dispatch(taskType, builder);
    }

    public static ArrayList toParcelableList(List<EventSource> events) {
        // Events that toParcelable cannot convert are skipped, so the list can be shorter than the
        // input, and an empty input gives an empty list.
        ArrayList parcelables = new ArrayList<Parcelable>(events.size());
        for (EventSource event : events) {
            Parcelable parcel = ServiceHandler.toParcelable(event);
            if (parcel != null) {
                parcelables.add(parcel);
            }
        }
        return parcelables;
    }

    /**
     * An event that already implements Parcelable is returned as it is, and an EventImpl is
     * wrapped in a ParcelableEvent. Any other kind of event yields null.
     */
    public static Parcelable toParcelable(EventSource event) {
        if (event instanceof Parcelable) {
            return (Parcelable) event;
        }
        if (event instanceof EventImpl) {
            return new ParcelableEvent((EventImpl) event);
        }
        return null;
    }

    @Override
    public void sendEventIds(List<Integer> eventIds, String sessionId, ResultCallback callback) {
        // Uses request type 1. A second call with a non-null callback while the first is still
        // pending throws RejectedExecutionException before anything is sent.
        registerCallback(1, callback);
        RequestBuilder builder = buildRequest(1);
        builder.putIntegerList("event_ids", new ArrayList<Integer>(eventIds)); // ensure ArrayList for Bundle compat
        builder.putString("session", sessionId);

        dispatch(1, builder);
    }

    @Override
    public void onQueueDispatched() {
        // Quitting stops the looper that delivers replies. The slots are then cleared without
        // calling their callbacks, so waiting callers get neither success nor error.
        HandlerThread thread = handlerThread;
        if (thread != null) {
            thread.quit();
        }
        for (int i = 0; i < pendingCallbacks.length(); ++i) {
            pendingCallbacks.set(i, null);
        }
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
    }

    @Override
    public void onAgentStopped() {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    /**
     * A null callback registers nothing, so the request is sent with no one waiting and hasResult
     * stays false for that type. compareAndSet from null makes the slot exclusive: a second
     * callback for a type that has not been answered throws RejectedExecutionException.
     */
    public final void registerCallback(int taskType, ResultCallback callback) {
        if (callback == null) {
            return;
        }
        if ( !pendingCallbacks.compareAndSet(taskType, null, callback) ) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", taskType));
        }
    }

    @Override
    public void applyConfig(Config config) {
        // The factory is rebuilt on every config, so a changed feature flag or service process
        // applies to the next request.
        requestFactory = metadataStore.createRequestFactory();
        // A service running in a separate process forces useRpc to true even when the config sets
        // it to false.
        useRpc = (Boolean) config.getOrDefault("useRpc", Boolean.TRUE) || metadataStore.isCustomProcess();
        String userId = null;
        // For source 1 with useRpc false, a valid reportUrl with cuid "c1" gives a user id of the
        // reportUrl joined with "c1". Without a cuid the user id is the reportUrl alone, and
        // without a reportUrl it is set to null. An invalid reportUrl leaves the user id
        // unchanged.
        if (config.getSource() == 1){
            // secondary host reporting is only allowed when useRpc is false
            if (useRpc) {
                LOG.log('w',"additional host reporting is not permitted when useRpc is set to true");
                return;
            }
            Config additionalReportConfig = config.getSection("additionalReportUrl");
            if (additionalReportConfig.contains("reportUrl")){
                userId = (String) additionalReportConfig.getValue("reportUrl");
                if (!UrlUtils.isValidUrl(userId)){
                    LOG.log('w',"Received invalid url %s for additionalReportUrl config. ignoring...", userId);
                    return;
                }
                String cuid = (String) additionalReportConfig.getValue("cuid");
                if ( cuid != null ){
                    userId = UrlUtils.joinPath(userId, cuid);
                }
            }
        } else if (!(Boolean)config.getOrDefault("disableAdditionalReportUrl", false)){
            // For any other source the user id is left unchanged unless disableAdditionalReportUrl
            // is true. In that case control falls through and the user id is set to null.
            return;
        }
        sessionState.setUserId(userId);
    }

    public final RequestBuilder buildRequest(int taskType) {
        RequestBuilder builder = requestFactory.createRequest(context);
        // onReceiveResult reads "Request" from the reply to choose the callback slot, so the type
        // written here must match the one passed to registerCallback.
        builder.putInt("Request", taskType);
        builder.putParcelable("receiver", resultReceiver);
        // The session state must implement Parcelable, or this cast throws ClassCastException
        // before anything is sent.
        builder.putParcelable("agentMetadata", (Parcelable) sessionState);
        return builder;
    }

    public final void dispatch(int taskType, RequestBuilder builder) {
        try {
            requestFactory.sendRequest(context, builder);
        } catch (Exception e) {
            // if we can't send the request, make sure pending callback isn't registered
            ResultCallback callback = (ResultCallback)pendingCallbacks.getAndSet(taskType, null);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public final void stripConfigVersion(Map tokens) {
        // Example: with tokens {"_cls_cfgver": "8"} and current tag "7", the entry is removed and
        // a config load runs. A value of "0", an empty value or "7" leaves both the map and the
        // config untouched.
        final String cfgVer = (String) tokens.get("_cls_cfgver");
        if (isValidToken(cfgVer)) {
            tokens.remove("_cls_cfgver");
            configLoaderFactory.build().execute();
        }
    }

    public final boolean isValidToken(String token) {
        // True only for a non-empty token other than "0" that either differs from the current tag
        // or meets no tag at all.
        return  !TextUtils.isEmpty(token) &&
                !token.equals("0") &&
                (settings.hasNoTag() || !settings.getCurrentTag().equals(token));
    }

    public static class BundleValueReader implements ValueReader {
        public final Bundle bundle;

        public BundleValueReader(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public int getInt(String key) {
            // Missing keys read as 0 here and as false in getBoolean, following the Bundle
            // defaults.
            return bundle.getInt(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return bundle.getBoolean(key);
        }
    }

    public class ResultListener extends ResultReceiver {
        public ResultListener(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int returnCode, Bundle result) {
            // Replies carrying any other result code are ignored completely, including their
            // tokens.
            if (85492 != returnCode) {
                return;
            }
            int taskType = result.getInt("Request", -1);
            if (result.getBoolean("securityBreach", false)) {
                if (getBreachListener(ServiceHandler.this) != null) {
                    getBreachListener(ServiceHandler.this).execute();
                }
                // Clearing the slot here means the success step below finds no callback, so a
                // breached request never reaches its caller's onSuccess.
                getPendingCallbacks(ServiceHandler.this).getAndSet(taskType, null);
            }
            // pass the session tokens to the session state
            Bundle tokenBundle = result.getBundle("token");
            if (tokenBundle != null) {
                Map<String, String> tokens = new HashMap<>();
                for (String keyName : tokenBundle.keySet()) {
                    tokens.put(keyName, tokenBundle.getString(keyName));
                }

                // The config-version check runs before the tokens are stored, so a valid
                // "_cls_cfgver" entry is removed and never reaches the session state.
                if (!tokens.isEmpty()){
                    processToken(ServiceHandler.this,tokens);
                }
                ((AgentConfig) getSessionState(ServiceHandler.this)).addTokens(tokens, true);
            }
            // dispatch additional report url token
            Bundle additionalTokenBundle = result.getBundle("additionalToken");
            if (additionalTokenBundle != null) {
                // Additional tokens are stored with false, which keeps them apart from the session
                // tokens stored with true above.
                Map<String, String> additionalTokens = new HashMap<>();
                for (String keyName : additionalTokenBundle.keySet()) {
                    additionalTokens.put(keyName, additionalTokenBundle.getString(keyName));
                }
                ((AgentConfig) getSessionState(ServiceHandler.this)).addTokens(additionalTokens, false);
            }
            // response callback
            ResultCallback callback = (ResultCallback)getPendingCallbacks(ServiceHandler.this).getAndSet(taskType, null);
            if (callback != null) {
                // The reader wraps the whole reply bundle, so a caller can read any value it
                // carries, such as "securityBreach".
                callback.onSuccess(new BundleValueReader(result));
            }
        }
    }

    /**
     * These static accessors let ResultListener reach the outer handler's fields.
     */
    public static Task getBreachListener(ServiceHandler serviceHandler) {
        return serviceHandler.breachListener;
    }

    public static void processToken(ServiceHandler serviceHandler,Map tokens) {
        serviceHandler.stripConfigVersion(tokens);
    }

    public static AtomicReferenceArray getPendingCallbacks(ServiceHandler serviceHandler) {
        return serviceHandler.pendingCallbacks;
    }
    public static EventService.SessionState getSessionState(ServiceHandler serviceHandler) {
        return serviceHandler.sessionState;
    }

    /**
     * Implementations decide how a built request reaches the service; sendRequest receives the
     * builder that createRequest supplied.
     */
    public interface RequestFactory {
        RequestBuilder createRequest(Context context);
        void sendRequest(Context context, RequestBuilder requestBuilder);
    }

    public interface RequestBuilder {
        void putInt(String key, int value);
        void putParcelableList(String key, ArrayList parcelables);
        void putIntegerList(String key, ArrayList integers);
        void putString(String key, String value);
        /**
         * Returns the transport-specific request object, such as the Intent built by
         * IntentRequestFactory.
         */
        Object getResult();
        void putParcelable(String key, Parcelable value);
    }
}
