package app.navigation;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.deviceinfo.ScreenItem;
import app.monitor.ActivityStopListener;
import app.monitor.MonitorLifecycle;
import app.monitor.SenderListener;
import window.hook.HookConfig;
import window.hook.RenderableView;
import window.hook.WindowManagerReflector;

/**
 * The app's shown activity and foreground state, the capture pause, and the configuration
 * version tag. One instance lives until {@link #reset()}.
 */
public class ViewStackManager implements ViewStateSource, MonitorLifecycle, ActivityStopListener {

    /**
     * Guarded by the class lock in getInstance and reset.
     */
    private static ViewStackManager instance;

    /**
     * Copy-on-write, so a listener may be added while the foreground or background callbacks run.
     */
    private final List<SenderListener> backgroundListeners = new CopyOnWriteArrayList<>();
    private final WindowManagerReflector reflector = new WindowManagerReflector();
    private volatile HookConfig hookConfig;
    /**
     * Held weakly so a finished activity is not kept alive; a collected activity reads as none
     * shown.
     */
    private volatile WeakReference<Activity> topActivity = new WeakReference<>(null);
    /**
     * Each flag is volatile so a write on one thread is seen by readers on others.
     */
    private volatile boolean background;
    private volatile boolean activityChanged;
    private volatile boolean stopped;
    private volatile boolean transitioning;
    private volatile String currentTag;

    public static synchronized ViewStackManager getInstance() {
        if (instance == null) {
            instance = new ViewStackManager();
        }
        return instance;
    }

    /**
     * After this, getInstance builds a new instance with no listeners, tag, activity or hook
     * settings; holders of the old one keep it.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /** Set for a React Native host, whose screens change inside one activity. */
    public void setTransitioning(boolean transitioning) {
        this.transitioning = transitioning;
    }

    /** Pauses (true) or resumes (false) the capture. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isPaused() {
        return stopped;
    }

    public void setCurrentTag(String tag) {
        this.currentTag = tag;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public boolean hasNoTag() {
        return currentTag == null;
    }

    /** The window hooks' settings: which fragment managers name the screen items. */
    public void setHookConfig(HookConfig hookConfig) {
        this.hookConfig = hookConfig;
    }

    /**
     * Duplicates are kept, so a listener added twice is told twice; null is ignored.
     */
    public void addBackgroundListener(SenderListener listener) {
        if (listener != null) {
            backgroundListeners.add(listener);
        }
    }

    /**
     * Records a resumed activity. The app is in the foreground again; true if the activity is not
     * the one already shown.
     */
    public boolean onActivityChanged(Activity activity) {
        // Compared by identity; if the shown activity was collected, any resumed activity counts
        // as changed.
        boolean changed = activity != topActivity.get();
        if (changed) {
            topActivity = new WeakReference<>(activity);
            activityChanged = true;
        }
        // Only the first resume after onEnterBackground tells the listeners of the foreground.
        if (background) {
            background = false;
            // Listeners are told on the calling thread after the flag is cleared, so isBackground
            // already reads false to them.
            for (SenderListener listener : backgroundListeners) {
                listener.onEnterForeground(this);
            }
        }
        return changed;
    }

    public void onEnterBackground() {
        background = true;
        // The listeners are told on every call, even when the app is already in the background.
        for (SenderListener listener : backgroundListeners) {
            listener.onEnterBackground(this);
        }
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isForeground() {
        // Both this and isBackground can be false: the app is not in the background, but no
        // activity is shown, because none has resumed yet or it was collected.
        return !background && topActivity.get() != null;
    }

    @Override
    public ViewType getViewType() {
        // Unlike isForeground, this answers Foreground even when no activity is shown.
        return background ? ViewType.Background : ViewType.Foreground;
    }

    /** True once after each change of the shown activity. */
    public boolean consumeActivityChanged() {
        boolean changed = activityChanged;
        activityChanged = false;
        return changed;
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    public String getTopActivityName() {
        Activity activity = topActivity.get();
        // The simple name, so activities of the same name in different packages look alike; null
        // when none is shown.
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /**
     * The shown activity's resumed fragments, platform and androidx ones as the hook settings
     * allow, each named by its class.
     */
    public List<ScreenItem> getItems() {
        Activity activity = topActivity.get();
        HookConfig config = hookConfig;
        List<Object> fragments = new ArrayList<>();
        if (activity != null && config != null && config.fragmentsSupported) {
            for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (fragment.isResumed()) {
                    fragments.add(fragment);
                }
            }
        }
        // Platform fragments come first, then androidx ones; an activity that is not a
        // FragmentActivity gives no androidx fragments.
        if (config != null && config.androidXSupported && activity instanceof FragmentActivity) {
            for (androidx.fragment.app.Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isResumed()) {
                    fragments.add(fragment);
                }
            }
        }
        List<ScreenItem> items = new ArrayList<>();
        for (final Object fragment : fragments) {
            items.add(new ScreenItem() {
                @Override
                public String getName() {
                    // Only the fragments each manager lists are named; child fragments held by a
                    // fragment's own manager are not.
                    return fragment.getClass().getSimpleName();
                }
            });
        }
        return items;
    }

    /** True if the shown activity has a floating, dialog-like window. */
    public boolean isDialogLike() {
        Activity activity = topActivity.get();
        // isFloating is true for a dialog-themed activity window.
        return activity != null && activity.getWindow() != null && activity.getWindow().isFloating();
    }

    public View getTopWindowView() {
        Activity activity = topActivity.get();
        Window window = activity == null ? null : activity.getWindow();
        // peekDecorView gives null rather than creating the decor, so asking never builds an
        // activity's views.
        return window == null ? null : window.peekDecorView();
    }

    /** The topmost window on screen; its root is null while no activity is shown. */
    public RenderableView getTopElement() {
        List<RenderableView> elements = getVisibleElements();
        // A RenderableView with a null root stands for no window, so callers check the root.
        return elements.isEmpty() ? new RenderableView(null, false) : elements.get(elements.size() - 1);
    }

    /**
     * The windows on screen, bottom first: the shown activity's window, then every other shown
     * window root (dialogs, popups), floating over it.
     */
    public List<RenderableView> getVisibleElements() {
        View top = getTopWindowView();
        List<RenderableView> elements = new ArrayList<>();
        // With no activity window, nothing is listed, even if the window manager holds roots.
        if (top != null) {
            elements.add(new RenderableView(top, false));
            for (View root : reflector.getRootViews()) {
                // Compared by identity; isShown drops roots that are not visible or not attached.
                if (root != top && root.isShown()) {
                    elements.add(new RenderableView(root, true));
                }
            }
        }
        return elements;
    }

    public String describeViewStack() {
        // For logs; the fields are read one by one without a lock.
        return "top=" + getTopActivityName() + ", background=" + background + ", paused=" + stopped;
    }

    @Override
    public void onAgentStarted(ServiceLocator serviceLocator) {
    }

    @Override
    public void onAgentStopped() {
    }

    @Override
    public void onQueueDispatched() {
    }
}
