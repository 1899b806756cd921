package app.config;

import android.view.View;

/**
 * The agent's global settings holder, handed to the hook and view-element builders.
 */
public final class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the view's class or one of its superclasses has the given name. Names are compared,
     * so a class the app does not ship never matches.
     */
    public boolean matches(String className, View view) {
        // Walks up to Object; a null view or a null name matches nothing.
        for (Class c = view == null ? null : view.getClass(); c != null; c = c.getSuperclass()) {
            // Full names: 'android.widget.TextView' matches its subclasses, a bare 'TextView'
            // never does.
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
