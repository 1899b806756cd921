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

/**
 * Tracks the current activity through a weak reference and reports it once as loaded when the UI
 * thread check runs.
 */
public class ActivitySessionTracker extends AbstractAgent {
    /**
     * Shared by all instances, so every tracker serializes access to its activityRef through this
     * one monitor.
     */
    public static final Object lock = new Object();
    public MaskingRenderer sessionListener;
    public BitmapCacheConfig sessionData;
    public WeakReference activityRef;

    public ActivitySessionTracker() {
        super(1);
    }

    @Override
    public void configure(StartupSettings synchronizer) {
        // A null activity leaves any earlier reference in place, so a later check can still report
        // it.
        if (synchronizer.getActivity() != null) {
            synchronized (lock) {
                activityRef = new WeakReference(synchronizer.getActivity());
            }
        }
    }

    @Override
    public void onEventStarted(EventRecord renderEvent) {
        String sessionId;
        // State 0 keeps the session, state 1 restarts it, and any other state falls through with
        // no action.
        switch (bridgeAdapter.getSessionState()) {
            case 0:
                AbstractAgent.logger.log('d', "Session state is valid, continuing");
                break;
            case 1:
                sessionId = sessionIdGenerator.getSessionId();
                // The old id is read before the restart, so the log names the session that ended.
                restartSession(false);
                AbstractAgent.logger.log('s', "Restarting session %s due to user inactivity", sessionId);
                // The event is relabelled with the new session's id and hash so it belongs to the
                // restarted session.
                renderEvent.setName(sessionIdGenerator.getSessionId());
                renderEvent.setScreenId(sessionIdGenerator.getSessionHash());
                break;
        }

    }

    @Override
    public void onEventEnded(EventRecord event, long time) {
    }

    @Override
    public Stages createCapturer() {
        sessionListener = new MaskingRenderer(touchTracker);
        sessionData = new BitmapCacheConfig(DeviceInfoProvider.getInstance(getApplication()));
        // Both collaborators are stored in fields first because releaseResources and
        // initializeComponents use them later.
        return Pipeline.createFull(serviceProvider, sessionData, sessionListener, isReactNative, reactSDKFound);
    }

    @Override
    public void releaseResources() {
        synchronized (lock) {
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        }

        // Runs even when no activity was held, so sessionData must already exist from
        // createCapturer.
        getLifecycleRegistry().removeListener(sessionData);
    }

    @Override
    public void initializeComponents() {
        activityTracker.register(viewCapture);
        getLifecycleRegistry().addListener(sessionData);
        activityTracker.register(captureManager);
        activityTracker.register(orchestrator);
        activityTracker.register(inputTracker);
        // captureManager is registered and then unregistered right away, so it ends up not
        // listening to the tracker.
        activityTracker.unregister(captureManager);
        activityTracker.unregister((ActivityStateListener) getSessionListenerHolder().getListener());
        componentCallbacks.addOrientationListener(new IndexedListener() {
            @Override
            public void onResult(Object count, int result) {
                String orientation = OrientationUtils.orientationToString(result);
                final DeviceInfoProvider info = DeviceInfoProvider.getInstance(ActivitySessionTracker.this.getApplication());
                info.setOrientation(orientation);
            }
        });
        componentCallbacks.addOrientationListener(sessionListener);
        componentCallbacks.addOrientationListener((IndexedListener) eventProcessor);
        // Lifecycle callbacks are registered only after every listener is attached, so none of the
        // early callbacks is missed.
        getApplication().registerActivityLifecycleCallbacks(activityTracker);
        // The check is queued on the UI executor so the activity reference is read on the UI
        // thread.
        eventSender.run(new UiThreadExecutorImpl.SimpleUiAction() {
            @Override
            public void run() {
                ActivitySessionTracker.runActivityCheck(ActivitySessionTracker.this);
            }
        });
    }

    @Override
    public BatchSource createConfigProvider() {
        final MemoryEventQueue queue = new MemoryEventQueue();
        final AbstractAgent.SnapshotTask task = new SnapshotTask(DeviceInfoProvider.getInstance(getApplication()), getLifecycleRegistry());
        return new EventBatchManager(getApplication(), agentSettings, queue, recordPolicy, bridge, agentFactory,
                dataCollector, sessionStore, getAttributeStore(), touchTracker, task,
                new ServiceSessionManager(application), serviceProvider, uploadManager);
    }

    public static void runActivityCheck(ActivitySessionTracker tracker) {
        tracker.checkActivityLoaded();
    }

    /**
     * Reports the recorded activity at most once, because the reference is cleared after it is
     * reported.
     */
    public final void checkActivityLoaded() {
        synchronized (lock) {
            if (activityRef != null) {
                Activity activity = (Activity) activityRef.get();
                ViewEventInfo viewEventInfo;
                // A collected activity is treated the same as having none recorded.
                if (activity != null) {
                    // The activity already open at the start is the shown one, as a resumed one is.
                    agentSettings.onActivityChanged(activity);
                    viewEventInfo = new ViewEventInfo("activity");
                    viewEventInfo.putProperty("ActivityLoaded", activity);
                    stateHolder.dispatchEvent(AppContext.EventType.ActivityLoaded, viewEventInfo);
                    activityRef = null;
                    return;
                }
            }

            // No live activity was recorded: rescan the window roots instead
            ((WindowMonitor) orchestrator).verifyNewRoots(Collections.emptyList());
        }
    }
}
