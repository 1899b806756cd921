package app.monitor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.events.AppContext;
import app.navigation.ServiceLocator;
import app.navigation.ViewElementFactory;
import app.navigation.ViewStackManager;
import app.scheduler.TaskScheduler;
import logging.Logger;
import logging.LoggerFactory;
import window.hook.HookConfig;
import window.hook.WindowHookManager;
import window.hook.WindowManagerReflector;

/**
 * Keeps the app's windows hooked while the agent runs: the window of each resumed activity, and
 * every window root the window manager holds, has its touches sent to the hook callbacks (and so,
 * as gestures, to the window event listener), and its views, then and at each layout, go to the
 * view checker for the view adapters. A root is hooked once; the hooks are taken off when the
 * agent stops.
 */
public class WindowMonitor implements AgentCallbacks, ConfigSubscriber {
    public static final Logger logger = LoggerFactory.getLogger(WindowMonitor.class);

    public final ViewStackManager viewStackManager;
    public final HookConfig hookConfig;
    public final WindowManagerReflector reflector;
    public final WindowEventListener windowEventListener;
    public final WindowHookManager windowHooks;
    public final ViewPropertyHelper viewPropertyHelper;
    public final AppContext appContext;
    public final TaskScheduler scheduler;
    public final ViewElementFactory viewElementFactory;
    public final ListenerRegistry listenerRegistry;
    /** The hooked roots and their windows, held weakly. */
    public final Map<View, Window> hookedRoots = new WeakHashMap<>();
    /**
     * Volatile because the layout listener reads it without the lock; onAgentStopped clears it
     * first, so later layouts stop checking views.
     */
    public volatile boolean running;

    public WindowMonitor(ViewStackManager viewStackManager, HookConfig hookConfig, WindowManagerReflector reflector,
                         WindowEventListener windowEventListener, WindowHookManager windowHooks,
                         ViewPropertyHelper viewPropertyHelper, AppContext appContext, TaskScheduler scheduler,
                         ViewElementFactory viewElementFactory, ListenerRegistry listenerRegistry) {
        this.viewStackManager = viewStackManager;
        this.hookConfig = hookConfig;
        this.reflector = reflector;
        this.windowEventListener = windowEventListener;
        this.windowHooks = windowHooks;
        this.viewPropertyHelper = viewPropertyHelper;
        this.appContext = appContext;
        this.scheduler = scheduler;
        this.viewElementFactory = viewElementFactory;
        this.listenerRegistry = listenerRegistry;
    }

    /** Hooks the given roots and every root the window manager holds that is not hooked yet. */
    public synchronized void verifyNewRoots(List roots) {
        // Nothing is hooked before onAgentStarted or after onAgentStopped.
        if (!running) {
            return;
        }
        List<View> all = new ArrayList<View>(roots);
        // The window manager's roots include dialogs and popups that no activity resume reports.
        all.addAll(reflector.getRootViews());
        for (View root : all) {
            // A root already in the map is skipped, so each root is hooked once even if the list
            // names it twice.
            if (root != null && !hookedRoots.containsKey(root)) {
                // A root with no window is not recorded and is tried again at the next scan.
                hook(root, reflector.getWindow(root));
            }
        }
    }

    /**
     * Synchronized with verifyNewRoots and onAgentStopped, so the map is not changed while it is
     * walked or cleared.
     */
    public final synchronized boolean hook(final View root, Window window) {
        if (window == null) {
            return false;
        }
        windowHooks.hookWindow(window, hookConfig.getCallbacks());
        hookedRoots.put(root, window);
        // The views already present are checked now, since the layout listener sees only later
        // layouts.
        checkViews(root);
        // Views added later are seen at the next layout of the window.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays on the tree after the agent stops but then does nothing.
                if (running) {
                    checkViews(root);
                }
            }
        });
        return true;
    }

    /** Hands the view and every view under it to the view checker, so the view adapters see them. */
    public final void checkViews(View view) {
        // Every view is checked, a group before its children, whatever check returns.
        hookConfig.viewChecker.check(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                checkViews(group.getChildAt(i));
            }
        }
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {
        if (!running) {
            return;
        }
        // A null window skips the hook, but the appeared notice and the root scan still run.
        Window window = activity.getWindow();
        if (window != null) {
            // getDecorView builds the decor if none exists, unlike peekDecorView, so the root is
            // not null here.
            hook(window.getDecorView(), window);
        }
        windowHooks.notifyActivityAppeared(activity);
        // The empty list means only the window manager's roots are scanned, which catches windows
        // the activity opened itself.
        verifyNewRoots(new ArrayList());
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
    public void onActivityDestroyed(Object caller, Activity activity, String screenName) {
    }

    @Override
    public void onActivityPaused(Object caller, Activity activity, String screenName) {
    }

    @Override
    public void onActivityStopped(Object caller, Activity activity, String screenName) {
    }

    /** True when a view adapter takes the view. */
    @Override
    public boolean tryTrackView(View view) {
        // Unlike checkViews, this checks only the view itself, not its children.
        return hookConfig.viewChecker.check(view);
    }

    /** The agent started: the windows already open are hooked now. */
    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
        // Set before the scan, since verifyNewRoots returns at once while running is false.
        running = true;
        verifyNewRoots(new ArrayList());
    }

    @Override
    public synchronized void onAgentStopped() {
        // Cleared inside the lock, so a verifyNewRoots waiting on it finds false and hooks nothing
        // more.
        running = false;
        for (Window window : hookedRoots.values()) {
            windowHooks.unhookWindow(window);
        }
        // Emptied so that the roots are hooked again if the agent starts once more.
        hookedRoots.clear();
    }

    @Override
    public void onQueueDispatched() {
    }

    @Override
    public void accept(String value) {
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config) {
    }
}
