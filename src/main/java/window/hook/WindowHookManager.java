package window.hook;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.hooks.HookCallbacks;
import app.monitor.ActivityLifecycleListener;
import app.monitor.ActivityStopListener;
import app.monitor.AgentCallbacks;
import logging.Logger;
import logging.LoggerFactory;

/**
 * Hooks windows: a hooked window's callback is wrapped, so each touch it dispatches also reaches
 * the hook callbacks before the window handles it. Also holds the listeners of the hooks: the
 * activity callbacks are told when an activity's window appears.
 */
public class WindowHookManager {
    public static final Logger logger = LoggerFactory.getLogger(WindowHookManager.class);
    /**
     * Copy-on-write lists let listeners be added while a notification loops. Each loop sees the
     * list as it stood when the loop began.
     */
    public final List<ActivityLifecycleListener> activityCallbacks = new CopyOnWriteArrayList<>();
    public final List<ActivityStopListener> windowCallbacks = new CopyOnWriteArrayList<>();
    public final List<AgentCallbacks> rootViewListeners = new CopyOnWriteArrayList<>();

    public void addActivityCallback(ActivityLifecycleListener listener) {
        activityCallbacks.add(listener);
    }

    public void addWindowCallback(ActivityStopListener listener) {
        windowCallbacks.add(listener);
    }

    public void addRootViewListener(AgentCallbacks listener) {
        rootViewListeners.add(listener);
    }

    /** Tells the activity callbacks that the activity's window appeared. */
    public void notifyActivityAppeared(Activity activity) {
        // The name is the simple class name, so activities with the same simple name in different
        // packages report the same screen.
        String screenName = activity.getClass().getSimpleName();
        for (ActivityLifecycleListener listener : activityCallbacks) {
            try {
                listener.onActivityAppeared(this, activity, screenName);
            } catch (Exception e) {
                logger.logException('e', "Listener %s failed on activity %s", e, listener, screenName);
            }
        }
    }

    /** Wraps the window's callback once; false when it was hooked already or has no callback. */
    public boolean hookWindow(Window window, HookCallbacks callbacks) {
        Window.Callback original = window.getCallback();
        // Refusing a callback that is already a TouchHook proxy keeps a window from being wrapped
        // twice. A double wrap would report each touch twice.
        if (original == null || hookOf(original) != null) {
            return false;
        }
        // The decor view read here is the one every later touch on this window is reported with.
        TouchHook hook = new TouchHook(original, window.getDecorView(), callbacks);
        // The proxy implements Window.Callback only. Any other interface the original callback has
        // is not visible through it.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, hook));
        return true;
    }

    /** Gives the window its own callback back. */
    public void unhookWindow(Window window) {
        TouchHook hook = hookOf(window.getCallback());
        if (hook != null) {
            // Only a callback that is this class's proxy is replaced. If something else was set
            // after hooking, the window keeps that callback.
            window.setCallback(hook.original);
        }
    }

    /**
     * Returns null for a null callback, for a callback that is not a proxy, and for a proxy with
     * some other handler.
     */
    public static TouchHook hookOf(Window.Callback callback) {
        if (callback != null && Proxy.isProxyClass(callback.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(callback);
            return handler instanceof TouchHook ? (TouchHook) handler : null;
        }
        return null;
    }

    /** Passes every call on to the window's own callback, and each touch first to the hook callbacks. */
    public static final class TouchHook implements InvocationHandler {
        public final Window.Callback original;
        public final View rootView;
        public final HookCallbacks callbacks;

        TouchHook(Window.Callback original, View rootView, HookCallbacks callbacks) {
            this.original = original;
            this.rootView = rootView;
            this.callbacks = callbacks;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Methods without parameters arrive with null args, hence the check. Touches reach the
            // hook callbacks before the window's own dispatch.
            if ("dispatchTouchEvent".equals(method.getName()) && args != null && args[0] instanceof MotionEvent) {
                try {
                    callbacks.onTouchEvent(rootView, (MotionEvent) args[0]);
                } catch (Exception e) {
                    logger.logException('e', "Failed handling touch event", e);
                }
            }
            try {
                // equals, hashCode and toString called on the proxy also arrive here and are
                // answered by the original callback.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwrapping means callers see the original callback's own exception, not the
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }
}
