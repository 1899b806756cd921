/*
 * Exposes a native session-recording SDK, reached through FlushHandler, to JavaScript as the
 * "Storyboard" module. JavaScript calls start, which builds StartupSettings from its arguments and
 * registers this module as the SessionCallback before starting; most other methods forward
 * straight to FlushHandler. Session events reach JavaScript through one-shot callbacks: a
 * handle... method stores a Callback in a field, and the matching on... method invokes it once and
 * then clears it. Methods that take a React view id resolve it to a native View through a queued
 * UI block, so their work happens after the bridge call returns.
 */
package com.evdevel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import agent.AppContextHolder;
import agent.FlushHandler;
import agent.MaskingMode;
import agent.SessionCallback;
import agent.StartupSettings;

/**
 * Implementing SessionCallback lets FlushHandler report session lifecycle events back to this
 * module once start has registered it.
 */
public class StoryboardReactModule extends ReactContextBaseJavaModule implements SessionCallback {
    private static final String SDK_TYPE_REACT = "ReactNative";
    /**
     * Used by optIn, optOut and start to reach the application context.
     */
    private final ReactApplicationContext reactContext;

    /**
     * Each field holds at most one pending callback: registering again replaces it, and it is set
     * back to null after it fires.
     */
    private Callback configurationUpdatedCallbackRef;
    private Callback sessionFailedCallbackRef;
    private Callback sessionInitializedCallbackRef;
    private Callback sessionStartedCallbackRef;
    private Callback sessionStoppedCallbackRef;
    private Callback sessionWarningCallbackRef;
    private Callback sessionExcludedCallbackRef;

    public StoryboardReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Storyboard";
    }

    /**
     * The lookup runs later in a UI block queued on UIManagerModule. If there is no UI manager the
     * request is dropped silently, and an unknown id is only logged. Any exception thrown by the
     * callback is caught here and logged, so callers never see it.
     */
    private void resolveViewAndExecute(final int viewId, final ViewCallback callback) {
        final UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        if (uiManager == null) {
            return;
        }
        uiManager.addUIBlock(new UIBlock()
        {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager)
            {
                try {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    if (view != null) {
                        callback.onViewFound(view);
                    } else {
                        Log.d("Storyboard", "Could not find view with id " + viewId);
                    }
                } catch (Exception ignored) {
                    Log.d("Storyboard", "Exception when trying to locate view " + viewId);
                }
            }
        });
    }
    @ReactMethod
    public void disableViewHiding(int viewId) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewFound(View view) {
                FlushHandler.disableViewSensitivity(view);
            }
        });
    }

    @ReactMethod
    public void endScreen() {
        FlushHandler.endScreen();
    }

    @ReactMethod
    public void generateSessionLink(Callback successCallback, Callback errorCallback) {
        // A null link is reported through the error callback, so exactly one of the two callbacks
        // is invoked.
        String link = FlushHandler.getSessionUrl();
        if(link!=null) {
            successCallback.invoke(link);
        } else {
            errorCallback.invoke("error creating session link");
        }
    }

    @ReactMethod
    public void handleConfigurationUpdated(Callback callback) {
        // These handle methods only store the callback; nothing fires until the SDK calls the
        // matching on... method.
        configurationUpdatedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionExcludedWithReasonAndConfiguration(Callback callback) {
        sessionExcludedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionFailedWithError(Callback callback) {
        sessionFailedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionInitialized(Callback callback) {
        sessionInitializedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionStartedWithConfiguration(Callback callback) {
        sessionStartedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionStopped(Callback callback) {
        sessionStoppedCallbackRef = callback;
    }

    @ReactMethod
    public void handleSessionWarningReceived(Callback callback) {
        sessionWarningCallbackRef = callback;
    }

    @ReactMethod
    public void integrationTokens(String integrationType, Callback successCallback, Callback errorCallback) {
        if(integrationType == null || integrationType.isEmpty()) {
            errorCallback.invoke("integrationTokens must have a valid integration type parameter");
            return;
        }
        // Lower-casing makes the match case-insensitive, so "AppsFlyer" selects the "appsflyer"
        // branch.
        switch (integrationType.toLowerCase()) {
            case "appsflyer":
                // The map goes through the private null-safe toReadableMap, so a null map reaches
                // the success callback as null.
                successCallback.invoke(toReadableMap(FlushHandler.getMetricsByType(0)));
                break;
            case "crashlytics":
                successCallback.invoke(toReadableMap(FlushHandler.getMetricsByType(1)));
                break;
            default:
                errorCallback.invoke("integrationTokens must have a valid integration type parameter");
                break;
        }
    }

    @ReactMethod
    public void isIntegrationTokensReady(String integrationType, Callback successCallback, Callback errorCallback) {
        if(integrationType == null || integrationType.isEmpty()) {
            errorCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
            return;
        }
        switch (integrationType.toLowerCase()) {
            case "appsflyer":
                successCallback.invoke(FlushHandler.isFeatureEnabled(0));
                break;
            case "crashlytics":
                successCallback.invoke(FlushHandler.isFeatureEnabled(1));
                break;
            default:
                errorCallback.invoke("isIntegrationTokensReady must have a valid integration type parameter");
                break;
        }
    }

    @ReactMethod
    public void notifyScreenLoadBegin(String screenName){
        FlushHandler.logInfo(screenName);
    }

    @ReactMethod
    public void notifyScreenLoaded(String screenName){
        FlushHandler.logWarning(screenName);
    }

    @ReactMethod
    public void notifyScreenUnload(String screenName){
        FlushHandler.logError(screenName);
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> configuration) {
        // With no registered callback the event is dropped, not queued for a later registration.
        if (configurationUpdatedCallbackRef == null) return;
        configurationUpdatedCallbackRef.invoke(ReactMapConverter.toReadableMap(configuration));
        // Clearing the field makes the handler one-shot: JavaScript must call
        // handleConfigurationUpdated again to receive the next update. The other on... methods
        // follow the same pattern.
        configurationUpdatedCallbackRef = null;
    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> configuration) {
        if (sessionExcludedCallbackRef == null) return;
        sessionExcludedCallbackRef.invoke(reason, ReactMapConverter.toReadableMap(configuration));
        sessionExcludedCallbackRef = null;
    }

    @Override
    public void onSessionFailed(Throwable throwable) {
        if (sessionFailedCallbackRef == null) return;
        // Only the throwable's string form crosses the bridge, not its stack trace.
        sessionFailedCallbackRef.invoke(throwable.toString());
        sessionFailedCallbackRef = null;
    }

    @Override
    public void onSessionInitialized() {
        if (sessionInitializedCallbackRef == null) return;
        sessionInitializedCallbackRef.invoke("sessionInitialized");
        sessionInitializedCallbackRef = null;
    }

    @Override
    public void onSessionStarted(Map<String, Object> configuration) {
        if (sessionStartedCallbackRef == null) return;
        sessionStartedCallbackRef.invoke(ReactMapConverter.toReadableMap(configuration));
        sessionStartedCallbackRef = null;
    }

    @Override
    public void onSessionStopped() {
        if (sessionStoppedCallbackRef == null) return;
        sessionStoppedCallbackRef.invoke("sessionStopped");
        sessionStoppedCallbackRef = null;
    }

    @Override
    public void onSessionWarning(String errorMessage) {
        if (sessionWarningCallbackRef == null) return;
        sessionWarningCallbackRef.invoke(errorMessage);
        sessionWarningCallbackRef = null;
    }

    @ReactMethod
    public void optIn() {
        // Fall back to the SDK's stored context when no application context is available
        Context applicationContext = reactContext != null ? reactContext.getApplicationContext() : null;
        FlushHandler.attachContext(applicationContext != null ? applicationContext : AppContextHolder.getCurrentApplication());
    }

    @ReactMethod
    public void optOut() {
        // Resolves the context the same way optIn does before detaching.
        Context applicationContext = reactContext != null ? reactContext.getApplicationContext() : null;
        FlushHandler.detachContext(applicationContext != null ? applicationContext : AppContextHolder.getCurrentApplication());
    }

    @ReactMethod
    public void pauseSession() {
        FlushHandler.pauseSession();
    }

    @ReactMethod
    public void reportEvent(String eventName, ReadableMap map) {
        try {
            // A null event map is passed on as null. A map with an unsupported value type makes
            // toMap throw, which is logged, and the event is not reported.
            FlushHandler.reportCustomEvent(eventName, map != null ? ReactMapConverter.toMap(map) : null);
        } catch (Exception ignored) {
            Log.d("Storyboard", "Exception when trying to report event");
        }
    }

    @ReactMethod
    public void resumeSession() {
        FlushHandler.resumeSession();
    }

    @ReactMethod
    public void sessionId(Callback successCallback, Callback errorCallback) {
        String id = FlushHandler.getSessionId();
        if(id!=null) {
            successCallback.invoke(id);
        } else {
            errorCallback.invoke("error retrieving session id");
        }
    }

    @ReactMethod
    public void setViewAsSensitive(final int viewId, final ReadableMap options) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewFound(View view) {
                MaskingMode.OptionsBuilder optionsBuilder = MaskingMode.builder();
                if (options != null) {
                    if (options.hasKey("touchMode")) {
                        try {
                            // valueOf needs an exact, case-sensitive enum constant name. An
                            // unknown name is logged and the builder keeps its default touch
                            // state. A non-string value would throw here, and
                            // resolveViewAndExecute's catch handles it.
                            optionsBuilder.setTouchState(MaskingMode.TouchMode.valueOf(options.getString("touchMode")));
                        } catch (IllegalArgumentException e) {
                            Log.e("Storyboard", "Failed to parse VisibilityFlags.TouchMode", e);
                        }
                    }
                    // Analytics are omitted only when the key is present and its value is true.
                    if (options.hasKey("omitAnalytics") && options.getBoolean("omitAnalytics")) {
                        optionsBuilder.setOmitAnalytics();
                    }
                }
                MaskingMode visibilityFlags = optionsBuilder.build();
                Log.d("Storyboard",
                        "visibilityFlags=" + visibilityFlags.getTouchState()
                                + ", omitAnalytics=" + visibilityFlags.isOmitAnalytics());
                FlushHandler.setViewAsSensitive(view, visibilityFlags);
            }
        });
    }

    @ReactMethod
    public void setViewTag(final int viewId, final String tag) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewFound(View view) {
                FlushHandler.getSessionDetails().setViewTag(view, tag);
            }
        });
    }

    @ReactMethod
    public void start(String storyboardKey, String appVersion, boolean addabilityTracking, boolean appsFlyer, ReadableArray exclusions, boolean noCloud, int frameSamplePercentage, String screenNameRegex) {
        try {
            StartupSettings.Builder builder = StartupSettings.Builder.create();
            Context applicationContext = reactContext != null ? reactContext.getApplicationContext() : null;
            // Uses the same fallback as optIn when no application context is available.
            Context context = applicationContext != null ? applicationContext : AppContextHolder.getCurrentApplication();
            builder.setReportUrl(storyboardKey).setAppId(appVersion).setSdkType(SDK_TYPE_REACT).setActivity(getCurrentActivity()).setApplicationContext(context);
            if (screenNameRegex != null) {
                builder.setCuid(screenNameRegex);
            }
            if (addabilityTracking) {
                builder.disableNewSessionizing();
            }
            if (appsFlyer) {
                builder.setInternalConfig();
            }
            List<String> exclusionList = convertArrayToStrList(exclusions);
            // addScreensToExclude is called only when at least one string exclusion remains after
            // filtering.
            if (exclusionList.size() > 0) {
                builder.addScreensToExclude(exclusionList);
            }
            if (noCloud) {
                builder.discardAllNativeScreens();
            }
            builder.setMonitorSessionRatio(frameSamplePercentage);
            // The callback is registered before start so that events raised during startup already
            // reach this module's handlers.
            FlushHandler.setSessionCallback(this);

            FlushHandler.start(builder.build());
        } catch (Exception ex) {
            Log.e("Storyboard", "Exception starting Storyboard SDK session recording aborted", ex);
        }
    }

    @ReactMethod
    public void startScreen(String screenName) {
        FlushHandler.startScreen(screenName);
    }

    @ReactMethod
    public void startScreenWithDelay(String screenName, int minMs) {
        try {
            FlushHandler.startScreenWithDelay(screenName, minMs);
        } catch (Exception ignored) {
            Log.d("Storyboard", "Exception when calling start screen with delay, delayMS must be >= 0");
        }
    }

    @ReactMethod
    public void stop() {
        try {
            // Exceptions from stopping are logged and not passed back to JavaScript.
            FlushHandler.stop();
        } catch (Exception ignored) {
            Log.d("Storyboard", "Exception when stopping Storyboard SDK");
        }
    }

    @ReactMethod
    public void trackView(final int viewId) {
        resolveViewAndExecute(viewId, new ViewCallback() {
            @Override
            public void onViewFound(View view) {
                try {
                    View toTrack = view;
                    // A container view is tracked through its first WebView child
                    if(view instanceof ViewGroup && !(view instanceof WebView)) {
                        final ViewGroup viewGroup = (ViewGroup) view;
                        for(int i = 0; i < viewGroup.getChildCount(); i ++){
                            if(viewGroup.getChildAt(i) instanceof WebView) {
                                toTrack = viewGroup.getChildAt(i);
                                break;
                            }
                        }
                    }
                    // If neither the view nor any of its children is a WebView, this cast throws
                    // ClassCastException. The catch below logs it and nothing is tracked.
                    WebView webView = (WebView) toTrack;
                    // JavaScript is enabled on the WebView before it is handed to
                    // FlushHandler.trackView.
                    webView.getSettings().setJavaScriptEnabled(true);
                    FlushHandler.trackView(toTrack);
                } catch (Exception ex) {
                    Log.e("Storyboard", "Exception when trying to track view " + viewId, ex);
                }
            }
        });
    }

    /**
     * Wraps the converter so that a missing map becomes a null result rather than an exception.
     */
    private ReadableMap toReadableMap(Map<String, String> map) {
        return map != null ? ReactMapConverter.toReadableMap(map) : null;
    }

    /**
     * Non-string elements are skipped silently; for example, ["Home", 3, null] yields ["Home"]. A
     * null array throws NullPointerException from size().
     */
    public List<String> convertArrayToStrList(ReadableArray array) {
        List<String> list = new ArrayList<>();
        for(int i = 0; i < array.size(); i++) {
            ReadableType type = array.getType(i);
            if(type == ReadableType.String) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Invoked from the UI block, and only with a non-null resolved view.
     */
    interface ViewCallback {
        void onViewFound(View view);
    }
}
