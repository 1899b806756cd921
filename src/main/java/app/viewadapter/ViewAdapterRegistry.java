/*
 * Holds the ordered adapter list and applies it to views as activities change state. On resume it
 * walks the window's view tree and lets every supporting adapter adapt each view. On pause it asks
 * the adapter for the focused view to flush pending focus data. accepts adapts a single view with
 * the first supporting adapter. Configuration can drop the EditText adapter when text-setting
 * actions are excluded, which changes the list that later scans and lookups see.
 */
package app.viewadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.bridge.EventSink;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.SessionConfigManager;
import app.events.ActionType;
import app.events.AppContext;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ActivityLifecycleListener;
import app.monitor.ActivityStateListener;
import app.navigation.ViewStackManager;
import app.scheduler.UiThreadExecutor;
import traversal.TraversalConfig;
import traversal.ViewTraverser;
import views.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ViewAdapterRegistry implements ViewAdapterProvider, ActivityLifecycleListener, ActivityStateListener, ConfigSubscriber {
    public static final Logger LOG = LoggerFactory.getLogger(ViewAdapterRegistry.class);

    /**
     * Order matters: findAdapter returns the first match, so the EditText and WebView adapters are
     * tried before the fallback.
     */
    public Collection adapters;
    public ViewAdapter fallbackAdapter;
    public ScanVisitor scanVisitor = new ScanVisitor();

    public class ScanVisitor extends ViewTraverser.SelectorVisitor {
        public ScanVisitor() {
        }

        @Override
        public ViewTraverser.VisitResult visitView(View view) {
            // Unlike findAdapter, every adapter is tried on each view, so a view matching two
            // adapters is adapted by both.
            for (ViewAdapter viewAdapter : (Collection<ViewAdapter>) ViewAdapterRegistry.this.adapters) {
                if (viewAdapter.supports(view.getClass()) && viewAdapter.adapt(view)) {
                    ViewAdapterRegistry.LOG.log('i', "View adapted type:%s hash:%d", view.getClass().getSimpleName(), Integer.valueOf(view.hashCode()));
                }
            }
            // The visitor always continues, so the whole tree is visited.
            return ViewTraverser.VisitResult.Continue;
        }
    }

    public ViewAdapterRegistry(AppContext appContext, UiThreadExecutor uiThreadExecutor, EventSink eventSink, ViewStackManager viewStackManager) {
        this.adapters = new ArrayList();
        this.adapters.add(new EditTextAdapter(appContext, viewStackManager));
        this.adapters.add(new WebViewAdapter(eventSink, uiThreadExecutor));
        this.fallbackAdapter = new SeenViewAdapter();
        this.adapters.add(this.fallbackAdapter);
    }

    /**
     * Returns null when no adapter supports the class, and callers check for that before use.
     */
    public final ViewAdapter findAdapter(Class cls) {
        for (ViewAdapter viewAdapter : (Collection<ViewAdapter>) this.adapters) {
            if (viewAdapter.supports(cls)) {
                return viewAdapter;
            }
        }
        return null;
    }

    @Override
    public boolean accepts(View view) {
        boolean adapted = false;
        ViewAdapter findAdapter = findAdapter(view.getClass());
        // When adapt returns false, for example for an EditText already wrapped or a WebView
        // already seen, the result stays false.
        if (findAdapter != null && findAdapter.adapt(view)) {
            LOG.log('i', "view adapted type:%s hash:%d", view.getClass().getSimpleName(), Integer.valueOf(view.hashCode()));
            adapted = true;
        }
        return adapted;
    }

    @Override
    public void onActivityResumed(Object caller, Activity activity, String screenName) {
        View rootView = ViewUtils.getRootView(activity.getWindow());
        // Only a ViewGroup root is scanned; a plain View root or null skips scanning.
        if (rootView instanceof ViewGroup) {
            LOG.log('i', "begin views scanning started at %d", Long.valueOf(System.currentTimeMillis()));
            scanView(rootView);
            LOG.log('i', "view scanning ended at %d", Long.valueOf(System.currentTimeMillis()));
        }
    }

    public final void scanView(View view) {
        TraversalConfig.getInstance().getViewTraverser().traverse(view, this.scanVisitor);
    }

    @Override
    public void onActivityPaused(Object caller, Activity activity, String screenName) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            ViewAdapter findAdapter = findAdapter(currentFocus.getClass());
            if (findAdapter != null) {
                // Lets the focused EditText report its text and focus time at pause without
                // waiting for a focus-loss callback.
                findAdapter.notifyFocused(currentFocus);
            }
        }
    }

    @Override
    public void applyConfig(Config config) {
        // A missing key defaults to an empty list, which leaves the adapters unchanged; if
        // excludedActions contains SetText, the EditText adapter is removed.
        if (SessionConfigManager.toEventSet(config.getOrDefault("excludedActions", Collections.emptyList())).contains(ActionType.SetText)) {
            Iterator it = this.adapters.iterator();
            while (it.hasNext()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the ArrayList.
                if (((ViewAdapter) it.next()) instanceof EditTextAdapter) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public Collection getKeys() {
        return Config.KEYS;
    }

    @Override
    public void onActivityAppeared(Object caller, Activity activity, String screenName) {
        LOG.log('d', "onActivityAppear", new Object[0]);
    }

    @Override
    public void onActivityStopped(Object caller, Activity activity, String screenName) {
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
}
