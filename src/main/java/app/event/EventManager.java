package app.event;

import android.app.Activity;
import android.view.View;

import app.agent.OutOfMemoryHandler;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.device.DomInfoProvider;
import app.errors.ProfilingException;
import app.events.ActionType;
import app.events.AppContext;
import app.events.BatchSource;
import app.events.EventKind;
import app.events.FatalCrashHandler;
import app.events.ViewEventInfo;
import web.EventMetadata;
import app.exception.InvalidDialogException;
import app.metrics.ScreenNameTracker;
import app.metrics.ScreenTimerPair;
import app.monitor.ActivityLifecycleListener;
import app.monitor.ActivityStopListener;
import app.monitor.EventListener;
import app.monitor.IndexedListener;
import app.monitor.WindowEventListener;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import app.payload.HttpEvent;
import app.scheduler.TaskScheduler;
import app.view.ViewBounds;
import logging.Logger;
import logging.LoggerFactory;
import masking.Stage;
import masking.Stages;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The event dispatcher: turns the app's signals (the AppContext bus, window gestures, activity and
 * orientation callbacks) into EventRecords, runs each through its processor chain and hands the
 * records that pass the whole chain to the event queue. A crash runs at once on the crashing
 * thread; every other signal runs as a scheduler task.
 */
public class EventManager implements EventTypes, WindowEventListener, ActivityLifecycleListener,
        ActivityStopListener, ConfigSubscriber, IndexedListener {

    public static final Logger logger = LoggerFactory.getLogger(EventManager.class);

    private final BatchSource queue;
    private final Stages stages;
    private final TaskScheduler scheduler;
    private final DomInfoProvider sessionIds;
    private final OutOfMemoryHandler outOfMemoryHandler;
    private final EventListener eventListener;
    /**
     * The scheduled records run through their chains one at a time: the processors keep one state
     * for the record in hand (the tapped view's search). A crash runs at once, without it.
     */
    private final Object chainLock = new Object();

    /** The last link of every chain: a record that reaches it goes to the queue. */
    private final Stage queueStage = new Stage() {
        @Override
        public void execute(EventTypes.EventType eventType, EventRecord record) {
            // A fatal crash ends the process, so the queue keeps it together with what it holds.
            if (eventType == EventTypes.EventType.Crash && record.isFatal()) {
                queue.onApplicationTerminate(record);
            } else {
                queue.addEvent(record);
            }
        }

        @Override
        public Stage getNext() {
            return null;
        }

        @Override
        public void setNext(Stage stage) {
        }
    };

    /** The view stack, the screen name tracker and the service locator are not needed to dispatch. */
    public EventManager(BatchSource queue, Stages stages, TaskScheduler scheduler, DomInfoProvider sessionIds,
                        AppContext appContext, ViewStackManager viewStackManager, OutOfMemoryHandler outOfMemoryHandler,
                        FatalCrashHandler fatalCrashHandler, ScreenNameTracker screenNameTracker,
                        ServiceLocator serviceLocator, EventListener eventListener) {
        this.queue = queue;
        this.stages = stages;
        this.scheduler = scheduler;
        this.sessionIds = sessionIds;
        this.outOfMemoryHandler = outOfMemoryHandler;
        this.eventListener = eventListener;
        // Every chain's open end is linked to queueStage, so a record that passes all links is
        // queued.
        endWithQueue(stages.getStart());
        endWithQueue(stages.getEnd());
        endWithQueue(stages.getLast());
        endWithQueue(stages.getFirst());
        // Fatal crashes first wait for the event tasks that are running.
        appContext.addListener(fatalCrashHandler.createListener(new AppContext.Listener() {
            @Override
            public void onEvent(ViewEventInfo info) {
                onSignal(info);
            }
        }));
    }

    /**
     * Walks the chain to its open end; a null chain is skipped.
     */
    private void endWithQueue(Stage stage) {
        // Stopping at queueStage keeps a chain that already ends there, or shares a tail with one
        // linked before, from being walked past it.
        while (stage != null && stage != queueStage) {
            // Only an open end is linked; a stage that already points somewhere keeps its next.
            if (stage.getNext() == null) {
                stage.setNext(queueStage);
            }
            stage = stage.getNext();
        }
    }

    /**
     * Nothing to start: the signals flow from construction on, and the bus itself drops them until
     * the agent runs.
     */
    @Override
    public void start() {
    }

    /**
     * Turns one bus signal into a record. Only Error runs on the calling thread; every other type
     * is scheduled; a null or unknown type makes no event.
     */
    private void onSignal(ViewEventInfo info) {
        AppContext.EventType signal = info.eventType;
        if (signal == null) {
            return;
        }
        EventRecord record = new EventRecord();
        switch (signal) {
            case Error:
                record.setActionType(ActionType.UnHandledException);
                // A missing thread or crash time falls back to the current thread and clock.
                Thread thread = (Thread) info.getProperty("thread");
                Long time = (Long) info.getProperty("crashTime");
                // Boolean.TRUE.equals treats a missing flag as non-fatal.
                record.setCrash((Throwable) info.getProperty("exception"),
                        thread != null ? thread : Thread.currentThread(),
                        time != null ? time : System.currentTimeMillis(),
                        (Map<Thread, StackTraceElement[]>) info.getProperty("threadStacks"),
                        Boolean.TRUE.equals(info.getProperty("isFatalException")));
                // The process may end right after a crash, so it is not left to a task.
                record.setDurationMs(System.currentTimeMillis());
                dispatch(EventTypes.EventType.Crash, record);
                return;
            case PageUnload:
                record.setActionType(ActionType.PageUnload);
                record.setScreenName(info.pageName);
                record.setPageState((ScreenTimerPair) info.getProperty("PageUnloadMetrics"));
                record.setAttributes((Map) info.getProperty("PageUnloadFragmentsMetrics"));
                post(EventTypes.EventType.PageUnload, record, TaskScheduler.TaskType.Event);
                return;
            case StartScreenName:
                record.setActionType(ActionType.Activity);
                // Sent as an Activity task, like a resumed activity.
                post(EventTypes.EventType.StartScreenName, record, TaskScheduler.TaskType.Activity);
                return;
            case Background:
                record.setActionType(ActionType.Background);
                post(EventTypes.EventType.AppBackground, record, TaskScheduler.TaskType.Event);
                return;
            case ViewFocusedChanged:
                record.setActionType(ActionType.SetText);
                record.setInputView(info.getView());
                // FocusTime must be set: unboxing a null Long into setTimestamp throws.
                record.setTimestamp((Long) info.getProperty("FocusTime"));
                post(EventTypes.EventType.View, record, TaskScheduler.TaskType.Event);
                return;
            case ActivityLoaded:
                Activity activity = (Activity) info.getProperty("ActivityLoaded");
                // Named after the activity's simple class name, the same event a resumed activity
                // gives.
                postActivity(activity.getClass().getSimpleName());
                return;
            case Custom:
                record.setCustom((String) info.getProperty("name"), (Map) info.getProperty("attributes"));
                post(EventTypes.EventType.Custom, record, TaskScheduler.TaskType.Event);
                return;
            case Web:
                record.setActionType(ActionType.NonNative);
                record.setWebElement((EventMetadata) info.getProperty("webElement"));
                record.setInputView(info.getView());
                post(EventTypes.EventType.Web, record, TaskScheduler.TaskType.Event);
                return;
            case PayLoad:
                record.setRawCapture((HttpEvent) info.getProperty("rawCapture"));
                postPayload(record);
                return;
            // Other signal types make no event.
            default:
        }
    }

    /**
     * Both an ActivityLoaded signal and a resumed activity end up here.
     */
    private void postActivity(String screenName) {
        EventRecord record = new EventRecord();
        record.setActionType(ActionType.Activity);
        record.setScreenName(screenName);
        post(EventTypes.EventType.Activity, record, TaskScheduler.TaskType.Activity);
    }

    private void post(final EventTypes.EventType type, final EventRecord record, TaskScheduler.TaskType taskType) {
        // Stamped now, so the record carries the moment of the signal and not of the task.
        record.setDurationMs(System.currentTimeMillis());
        scheduler.scheduleImmediate(new Runnable() {
            @Override
            public void run() {
                // Held across the whole chain, so two scheduled records never run their chains at
                // the same time.
                synchronized (chainLock) {
                    dispatch(type, record);
                }
            }
        }, taskType);
    }

    /** A captured exchange runs as a bounded Payload task; past the limit it is dropped. */
    private void postPayload(final EventRecord record) {
        // Stamped before scheduling, as in post().
        record.setDurationMs(System.currentTimeMillis());
        try {
            scheduler.scheduleBounded(new Runnable() {
                @Override
                public void run() {
                    synchronized (chainLock) {
                        dispatch(EventTypes.EventType.PayLoad, record);
                    }
                }
            }, TaskScheduler.TaskLimit.Payload, 0, TimeUnit.MILLISECONDS);
        } catch (ProfilingException e) {
            // Only the exchange is lost; the caller's thread does not fail.
            logger.logException('w', "Payload event dropped", e);
        }
    }

    /**
     * Runs the record through its chain (crashes through the crash chain, custom events through the
     * custom chain, the rest through the main chain); only a record that passes every link reaches
     * the queue.
     */
    private void dispatch(EventTypes.EventType type, EventRecord record) {
        // Start of the chain's run, for the time passed to onEventEnded.
        long start = System.currentTimeMillis();
        // The kind follows the type: Crash, Custom and PayLoad have their own kinds, and every
        // other type is a user event.
        record.setEventType(type == EventTypes.EventType.Crash ? EventKind.crashReport
                : type == EventTypes.EventType.Custom ? EventKind.custom
                : type == EventTypes.EventType.PayLoad ? EventKind.rawCapture : EventKind.userEvent);
        // Name and screen id take the session values at dispatch time, which for a scheduled
        // record is after the signal.
        record.setName(sessionIds.getSessionId());
        record.setScreenId(sessionIds.getSessionHash());
        // PayLoad records go through the main chain like user events.
        Stage chain = type == EventTypes.EventType.Crash ? stages.getLast()
                : type == EventTypes.EventType.Custom ? stages.getFirst() : stages.getStart();
        eventListener.onEventStarted(record);
        try {
            chain.execute(type, record);
        } catch (InvalidDialogException e) {
            logger.logException('w', "Event %s dropped", e, type);
        } catch (OutOfMemoryError e) {
            // The record is lost; the handler decides what to do about the memory.
            outOfMemoryHandler.onOutOfMemory(e);
        }
        // Runs after a dropped record or an OutOfMemoryError too; any other exception skips it.
        eventListener.onEventEnded(record, System.currentTimeMillis() - start);
    }

    /** A gesture on a window becomes a Touch event on the view the gesture is resolved in. */
    @Override
    public void onGesture(View rootView, ActionType actionType, ViewBounds start, ViewBounds end) {
        EventRecord record = new EventRecord();
        record.setActionType(actionType);
        record.setInputView(rootView);
        record.setGestureStart(start);
        record.setGestureEnd(end);
        post(EventTypes.EventType.Touch, record, TaskScheduler.TaskType.Event);
    }

    @Override
    public void onResult(Object source, int orientation) {
        EventRecord record = new EventRecord();
        record.setActionType(ActionType.Tilt);
        // The orientation travels in the event index.
        record.setEventIndex(orientation);
        post(EventTypes.EventType.Tilt, record, TaskScheduler.TaskType.Event);
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {
        // Only a resume makes an Activity event; the other lifecycle callbacks do nothing.
        postActivity(screenName);
    }

    @Override
    public void onActivityAppeared(Object caller, Activity activity, String screenName) {
    }

    @Override
    public void onActivityCreated(Object caller, Activity activity, String screenName) {
    }

    @Override
    public void onActivityStarted(Object caller, Activity activity, String screenName) {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
    }
}
