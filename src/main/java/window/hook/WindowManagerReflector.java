package window.hook;

import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Reads the process's window root views from the window manager, and the window of a root view,
 * through reflection. Anything it cannot read gives an empty list or null.
 */
public class WindowManagerReflector {
    public static final Logger logger = LoggerFactory.getLogger(WindowManagerReflector.class);
    public Object windowManager;
    public Field viewsField;

    public synchronized List<View> getRootViews() {
        try {
            // The class, instance and field are looked up once and kept until clear(). The lock
            // stops two threads from doing the lookup at the same time.
            if (viewsField == null) {
                Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstance = globalClass.getMethod("getInstance");
                windowManager = getInstance.invoke(null);
                viewsField = globalClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
            }
            Object views = viewsField.get(windowManager);
            // The list is copied, so callers can iterate it while windows come and go. A value
            // that is not a List gives an empty list.
            return views instanceof List ? new ArrayList<>((List<View>) views) : Collections.<View>emptyList();
        } catch (Exception e) {
            // Any failure, including a missing class or field, gives an empty list instead of an
            // exception.
            logger.logException('w', "Failed reading the window root views", e);
            return Collections.emptyList();
        }
    }

    /** The window of a window's root view (a decor view), or null when it has none. */
    public Window getWindow(View rootView) {
        // The field is looked for on the root's class and its superclasses, stopping before View.
        for (Class<?> c = rootView.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("mWindow");
                field.setAccessible(true);
                Object window = field.get(rootView);
                return window instanceof Window ? (Window) window : null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any failure other than a missing field ends the search at once with null.
                logger.logException('w', "Failed reading the window of %s", e, rootView);
                return null;
            }
        }
        return null;
    }

    /** Drops the handles read so far; the next read looks them up again. */
    public synchronized void clear() {
        // Both handles are cleared together under the lock, so the next getRootViews repeats the
        // whole lookup.
        windowManager = null;
        viewsField = null;
    }
}
