package agent;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.errors.EventError;
import app.recording.EventRecorder;
import app.sessionhooks.SessionHook;
import reporting.CustomEvent;
import errors.CodedError;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Static entry point of the SDK. Call {@link #start(StartupSettings)} to initialize it.
 */
@SuppressWarnings("unused")
public abstract class FlushHandler {
    /**
     * logger object
     */
    public static final Logger logger = LoggerFactory.getLogger(FlushHandler.class);

    /**
     * Every public call delegates here. resetImplementation() can replace it with DefaultAgent's
     * instance, so callers should not cache it.
     */
    public static AbstractAgent implementation = new ActivitySessionTracker();

    static {
        // never true; keeps installBridge referenced
        if (FlushHandler.class.equals(1)) {
            installBridge(null, 2, 3, 4, 5, 6);
        }
    }

    /**
     * Starts the SDK.
     *
     * @param settings the settings to start with.
     * @throws EventError in case the SDK didn't start successfully.
     */
    public static void start(StartupSettings settings) throws EventError {
        try {
            logger.log('i', "start with StartupSettings=%s", settings);
            // The swap has to happen before initialize so that the replacement is the one that
            // gets initialized.
            if(settings.isDisableNativeDetection()){
                logger.log('i', "Disabling native detection");
                resetImplementation();
            }
            FlushHandler.implementation.initialize(settings);
        } catch (EventError e) {
            logger.log('e',"Initialization process failed", e);
            // Only a CodedError with code 1 is swallowed. Other EventErrors are rethrown, and any
            // other throwable is wrapped in a new EventError.
            if (!isRecoverable(e)) {
                throw e;
            }
        } catch (Throwable t) {
            logger.log('e',"Unexpected exception error", t);
            throw new EventError(t);
        }
    }

    /**
     * Starts a new screen with the given delay.
     *
     * @param screenName The name of the screen.
     * @param dwellTimeMillis The delay in milliseconds.
     * @throws EventError In case dwellTimeMillis is negative
     */
    public static void startScreenWithDelay(String screenName, int dwellTimeMillis) throws EventError {
        // When the SDK is not running this returns silently, even for a negative delay. Zero is
        // accepted, which is what startScreen passes.
        if (isRunning()) {
            if(dwellTimeMillis >= 0){
                try {
                    FlushHandler.implementation.recordCustomValue(screenName, dwellTimeMillis);
                } catch (Throwable t) {
                    logger.log('e',"Failed startScreen with delay", t);
                }
            } else {
                throw new EventError("delayMS should be greater than 0");
            }
        }
    }

    /**
     * Starts a new screen.
     *
     * @param screenName The name of the screen.
     */
    public static void startScreen(String screenName) {
        try {
            if (isRunning()) {
                FlushHandler.implementation.recordCustomValue(screenName, 0);
            }
        } catch (Throwable t) {
            logger.log('e',"Failed startScreen", t);
        }
    }

    /**
     * Stops the SDK.
     */
    public static void stop() {
        try {
            FlushHandler.implementation.shutdown();
        } catch (Throwable t) {
            logger.log('e',"Failed stopping", t);
        }
    }

    /**
     * Passes the view to the implementation for validation.
     *
     * @param view the view to validate.
     * @throws EventError if the validation fails.
     */
    public static void trackView(View view) throws EventError {
        // The view is checked only when isSessionExcluded() is true. Otherwise the call returns at
        // once, even for a null view.
        if (FlushHandler.implementation.isSessionExcluded()) {
            if (null == view) {
                throw new NullPointerException("view can't be null");
            }
            try {
                FlushHandler.implementation.validateView(view);
            } catch (Throwable t) {
                logger.log('e',"Failed trackView", t);
                throw new EventError(t);
            }
        }
    }

    /**
     * Marks the view as unmasked.
     *
     * @param view the view to unmask.
     */
    public static void disableViewSensitivity(View view) {
        // setUnmask also turns sensitiveByDefault off for these options.
        disableViewSensitivity(view, MaskingMode.builder().setUnmask().build());
    }

    /**
     * Disables the sensitivity of the view using the given masking options.
     *
     * @param view the view.
     * @param mode the masking options.
     */
    public static void disableViewSensitivity(View view, MaskingMode mode) {
        try {
            if (isRunning()) {
                FlushHandler.implementation.getEnvironment().removeVisibilityFlags(view, mode);
            }
        } catch (Throwable t) {
            logger.log('s',"Failed disableViewSensitivity", t);
        }
    }

    /**
     * This is used to mark when the screen ended.
     */
    public static void endScreen() {
        try {
            if (isRunning()) {
                logger.log('d'," endScreen been called on screen %s, screen name has been cleared.",
                        FlushHandler.implementation.getScreenId());
                FlushHandler.implementation.resetCapture();
            }
        } catch (Throwable t) {
            logger.log('e',"Failed endScreen", t);
        }
    }

    /**
     * Passes the callback to the running implementation.
     * @param callback the callback, nullable; gets an error when the SDK isn't running.
     * @return true if the SDK is running, false otherwise.
     */
    public static boolean startSession(FlushCallback callback) {
        // When not running, a non-null callback gets onError synchronously, before false is
        // returned.
        if (isRunning()) {
            FlushHandler.implementation.flush(callback);
            return true;
        } else {
            if (callback != null) {
                callback.onError(new EventError("Glassbox session not started"));
            }
        }
        return false;
    }

    /**
     * The replay URL for the current session.
     *
     * @return the replay url.
     */
    public static String getSessionUrl() {
        // This getter and the ones below are not guarded by isRunning() or a try, so any exception
        // from the implementation reaches the caller.
        return FlushHandler.implementation.getReplayUrl();
    }

    /**
     * Get current sessionId.
     *
     * @return the sessionId.
     */
    public static String getSessionId() {
        return FlushHandler.implementation.getCurrentSessionId();
    }

    /**
     * The metrics for the current session.
     *
     * @return the metrics.
     */
    public static EventRecorder getSessionDetails() {
        return FlushHandler.implementation.getMetrics();
    }

    /**
     * The metrics of the given type for the current session.
     *
     * @param type The metric type
     * @return the metrics.
     */
    public static Map getMetricsByType(int type) {
        return FlushHandler.implementation.getFeatureAttributes(type);
    }

    /**
     * Checks whether a feature is enabled for the current configuration.
     *
     * @param featureId the feature id
     * @return true if enabled
     */
    public static boolean isFeatureEnabled(int featureId) {
        return FlushHandler.implementation.isFeatureEnabled(featureId);
    }

    /**
     * @return true if running.
     */
    public static boolean isRunning() {
        return FlushHandler.implementation.isStarted();
    }

    /**
     * Adds a session callback.
     *
     * @param listener the listener to track.
     */
    public static void setSessionCallback(SessionCallback listener) {
        try {
            FlushHandler.implementation.addSessionListener(listener);
        } catch (Throwable t) {
            logger.log('e',"Failed setSessionCallback", t);
        }
    }

    /**
     * Marks the view as sensitive with the default masking options.
     *
     * @param view the view.
     */
    public static void setViewAsSensitive(View view) {
        try {
            // Default options: touches displayed, maskMode 1, sensitiveByDefault true.
            setViewAsSensitive(view, MaskingMode.builder().build());
        } catch (Throwable t) {
            logger.log('s',"Failed setViewAsSensitive", t);
        }
    }

    /**
     * Marks the view as sensitive with the given masking options.
     *
     * @param view the view.
     * @param mode the masking options.
     */
    public static void setViewAsSensitive(View view, MaskingMode mode) {
        try {
            if (isRunning()) {
                FlushHandler.implementation.getEnvironment().applyVisibilityFlags(view, mode);
            }
        } catch (Throwable t) {
            logger.log('s',"Failed setViewAsSensitive", t);
        }
    }

    /**
     * Log for debug / info / error.
     *
     * @param tag the trace string.
     */
    public static void logInfo(String tag) {
        // Unlike the screen methods, the logging methods catch nothing, so a failure propagates to
        // the caller.
        if (isRunning()) {
            FlushHandler.implementation.listenerRegistry.notifyScreenLoadBegin(tag);
        }
    }

    public static void logWarning(String tag) {
        if (isRunning()) {
            FlushHandler.implementation.listenerRegistry.notifyScreenLoaded(tag);
        }
    }

    public static void logError(String tag) {
        if (isRunning()) {
            FlushHandler.implementation.listenerRegistry.notifyScreenUnload(tag);
        }
    }

    /**
     * Attaches the host application context.
     * Release the context by calling to {@link #detachContext(Context)}
     *
     * @param context the context to attach.
     */
    public static void attachContext(Context context) {
        // No try and no running check: the context goes straight to the implementation.
        FlushHandler.implementation.optIn(context);
    }

    /**
     * Detaches the host application context.
     *
     * @param context the context to detach.
     */
    public static void detachContext(Context context) {
        FlushHandler.implementation.optOut(context);
    }

    /**
     * Pause the capture of the current session
     */
    public static void pauseSession () {
        try {
            if (isRunning()) {
                // Pausing passes true to setCapturing and resuming passes false.
                FlushHandler.implementation.setCapturing(true);
            }
        } catch (Throwable t) {
            // A failed pause also stops the SDK, then logs the error at 'e' and again at 's'.
            stop();
            logger.log('e', "Failed to pause the session", t);
            logger.log('s',"Failed to pause the session", t);
        }
    }

    /**
     * Reports a custom event.
     * @param eventName name of the event
     * @param eventAttribute attributes of the event
     */
    public static void reportCustomEvent(String eventName, Map eventAttribute) {
        if(isRunning()) {
            // A null name throws only while running. When stopped, the call does nothing.
            if(null == eventName) {
                throw new NullPointerException("Event name can't be null");
            }
            try {
                CustomEvent customEvent = new CustomEvent(eventName, FlushHandler.implementation.getStateHolder(),
                        eventAttribute);
                customEvent.send();
            } catch (Throwable t) {
                logger.log('e',"Failed reportCustomEvent", t);
            }
        }
    }

    /**
     * Resumes the capture of the current session
     */
    public static void resumeSession () {
        try {
            if (isRunning()) {
                FlushHandler.implementation.setCapturing(false);
            }
        } catch (Throwable t) {
            logger.log('e', "Failed to resume the session", t);
            logger.log('s',"Failed to resume the session", t);
        }
    }

    /**
     * Callback for {@link #startSession(FlushCallback)}.
     */
    public interface FlushCallback {
        /**
         * Called with the error that occurred.
         *
         * @param t the error.
         */
        void onError(Throwable t);

        /**
         * Called on completion.
         */
        void onComplete();
    }

    /**
     * Passes the bridge to the implementation; the integer arguments are ignored.
     *
     * @param customDataBridge the bridge
     * @param missingImplementationOfSDKProvider ignored
     * @param implementationOfBridgeType ignored
     * @param spiSupportType ignored
     */
    public static void installBridge(SessionHook customDataBridge,
                                      int missingImplementationOfSDKProvider,
                                      int implementationOfBridgeType,
                                      int spiSupportType,
                                      int unused,
                                      int doNotSupport ) {
        // Only the bridge is forwarded. The five int arguments are not read.
        FlushHandler.implementation.onSessionEvent(customDataBridge);
    }

    /**
     * Returns true if the error is recoverable
     * @param error to validate
     * @return true if recoverable
     */
    public static boolean isRecoverable(final EventError error) {
        if (error instanceof CodedError) {
            CodedError codedError = (CodedError) error;
            // Only code 1 counts as recoverable. A plain EventError, or null, is not.
            return codedError.getErrorCode() == 1;
        } else {
            return false;
        }
    }

    /**
     * Used to reset the current implementation of AbstractAgent
     */
    public static void resetImplementation(){
        FlushHandler.implementation = DefaultAgent.getInstance();
    }
}
