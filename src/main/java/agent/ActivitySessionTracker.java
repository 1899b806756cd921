/*
 * Drives an agent that follows the app's current activity. configure keeps the start-up activity
 * weakly. createCapturer and createEventQueue build the capture pipeline and the event batching.
 * initializeComponents wires lifecycle, orientation and activity listeners, then posts a check to
 * the UI-thread executor. That check reports the held activity once as loaded and drops it, or
 * rescans the window roots when no live activity is held. The static lock guards activityRef
 * across configure, releaseResources and the check. initializeComponents and releaseResources use
 * the bitmapCacheConfig and maskingRenderer that createCapturer assigns, so createCapturer has to
 * run first.
 */
package agent;

import android.app.Activity;

import agent.transport.ServiceSessionManager;
import app.capture.MaskingRenderer;
import app.config.BitmapCacheConfig;
import app.device.DeviceInfoProvider;
import app.event.EventRecord;
import app.event.MemoryEventQueue;
import app.events.AppContext;
import app.events.BatchSource;
import app.events.EventBatchManager;
import app.events.ViewEventInfo;
import app.locale.OrientationUtils;
import app.monitor.ActivityStateListener;
import app.monitor.IndexedListener;
import app.monitor.WindowMonitor;
import app.scheduler.UiThreadExecutorImpl;
import masking.Pipeline;
import masking.Stages;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class ActivitySessionTracker extends AbstractAgent {
    /**
     * Static, so every instance shares it; it is held around every read and write of activityRef.
     */
    public static final Object lock = new Object();
    public MaskingRenderer maskingRenderer;
    public BitmapCacheConfig bitmapCacheConfig;
    /**
     * Weak so that holding the start-up activity does not keep it from being collected; it becomes
     * null once the activity is reported or released.
     */
    public WeakReference activityRef;

    public ActivitySessionTracker() {
        super(1);
    }

    @Override
    public void configure(StartupSettings settings) {
        // When the settings carry no activity, nothing is held and checkActivityLoaded falls
        // through to the window-root rescan.
        if (settings.getActivity() != null) {
            synchronized (lock) {
                activityRef = new WeakReference(settings.getActivity());
            }
        }
    }

    @Override
    public void onEventStarted(EventRecord event) {
        String sessionId;
        // State 0 keeps the session. State 1 starts a new session and relabels this event with the
        // new id and hash. Any other value does nothing.
        switch (sessionStateProvider.getSessionState()) {
            case 0:
                AbstractAgent.logger.log('d', "Session state is valid, continuing");
                break;
            case 1:
                // Read before restartSession so that the log line names the session being
                // replaced.
                sessionId = sessionIdGenerator.getSessionId();
                restartSession(false);
                AbstractAgent.logger.log('s', "Restarting session %s due to user inactivity", sessionId);
                // Read again after restartSession, so the event carries the new session's id and
                // hash, not the old ones.
                event.setName(sessionIdGenerator.getSessionId());
                event.setScreenId(sessionIdGenerator.getSessionHash());
                break;
        }

    }

    @Override
    public void onEventEnded(EventRecord event, long time) {
    }

    @Override
    public Stages createCapturer() {
        // Kept in fields because initializeComponents later registers both as listeners and
        // releaseResources removes the cache config.
        maskingRenderer = new MaskingRenderer(deviceStateChecker);
        bitmapCacheConfig = new BitmapCacheConfig(DeviceInfoProvider.getInstance(getApplication()));
        return Pipeline.createFull(serviceProvider, bitmapCacheConfig, maskingRenderer, isReactNative, reactSDKFound);
    }

    @Override
    public void releaseResources() {
        synchronized (lock) {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        }

        // Runs even when no activity was held, so bitmapCacheConfig must already exist from
        // createCapturer.
        getLifecycleRegistry().removeListener(bitmapCacheConfig);
    }

    @Override
    public void initializeComponents() {
        activityTracker.register(screenNameTracker);
        getLifecycleRegistry().addListener(bitmapCacheConfig);
        activityTracker.register(pageMetricsTracker);
        activityTracker.register(windowMonitor);
        activityTracker.register(referrerTracker);
        // pageMetricsTracker is registered and then unregistered right away, so it ends up not
        // listening to the tracker.
        activityTracker.unregister(pageMetricsTracker);
        activityTracker.unregister((ActivityStateListener) getSessionListenerHolder().getListener());
        // Each orientation change is turned into a string and stored on the shared device info;
        // the masking renderer and event processor registered next get the same callback.
        componentCallbacks.addOrientationListener(new IndexedListener() {
            @Override
            public void onResult(Object count, int result) {
                String orientation = OrientationUtils.orientationToString(result);
                final DeviceInfoProvider info = DeviceInfoProvider.getInstance(ActivitySessionTracker.this.getApplication());
                info.setOrientation(orientation);
            }
        });
        componentCallbacks.addOrientationListener(maskingRenderer);
        componentCallbacks.addOrientationListener((IndexedListener) eventProcessor);
        // From here on the application sends activity lifecycle callbacks to activityTracker and
        // to the listeners left registered above.
        getApplication().registerActivityLifecycleCallbacks(activityTracker);
        // The start-up activity is reported later on the UI-thread executor, not inline, through
        // the static runActivityCheck helper.
        uiThreadExecutor.run(new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
                ActivitySessionTracker.runActivityCheck(ActivitySessionTracker.this);
            }
        });
    }

    @Override
    public BatchSource createEventQueue() {
        final MemoryEventQueue queue = new MemoryEventQueue();
        // The snapshot task uses the same device info instance and lifecycle registry as the rest
        // of this class.
        final AbstractAgent.SnapshotTask task = new SnapshotTask(DeviceInfoProvider.getInstance(getApplication()), getLifecycleRegistry());
        return new EventBatchManager(getApplication(), viewStackManager, queue, recordPolicy, sessionSynchronizer, configLoaderFactory,
                taskScheduler, sessionState, getAttributeStore(), deviceStateChecker, task,
                new ServiceSessionManager(application), serviceProvider, eventBatcher);
    }

    /**
     * Static entry point for the posted UI action; it only forwards to checkActivityLoaded.
     */
    public static void runActivityCheck(ActivitySessionTracker tracker) {
        tracker.checkActivityLoaded();
    }

    /**
     * Reports the held activity at most once. After dispatching ActivityLoaded it clears
     * activityRef and returns. A later call, or one whose activity was already collected, goes to
     * the window-root rescan instead.
     */
    public final void checkActivityLoaded() {
        synchronized (lock) {
            if (activityRef != null) {
                Activity activity = (Activity) activityRef.get();
                ViewEventInfo viewEventInfo;
                if (activity != null) {
                    // The activity already open at the start is the shown one, as a resumed one is.
                    viewStackManager.onActivityChanged(activity);
                    viewEventInfo = new ViewEventInfo("activity");
                    viewEventInfo.putProperty("ActivityLoaded", activity);
                    stateHolder.dispatchEvent(AppContext.EventType.ActivityLoaded, viewEventInfo);
                    // Cleared after the dispatch so the activity is neither reported again nor
                    // referenced any longer.
                    activityRef = null;
                    return;
                }
            }

            // No live activity was recorded: rescan the window roots instead
            ((WindowMonitor) windowMonitor).verifyNewRoots(Collections.emptyList());
        }
    }
}
