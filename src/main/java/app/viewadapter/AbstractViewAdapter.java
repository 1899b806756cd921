/*
 * Decides whether a view class fits one fixed base type and caches each answer by class name, so
 * the reflective check runs once per class. Subclasses supply adapt. supports first consults the
 * two name sets, then falls back to Class.isAssignableFrom for an unknown name and records the
 * outcome. notifyFocused defaults to doing nothing.
 */
package app.viewadapter;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractViewAdapter implements ViewAdapter {
    /**
     * Base type; this class and its subclasses count as supported.
     */
    public Class viewType;

    // Lookup results are cached by class name.
    public Set supportedNames = new HashSet();

    public Set unsupportedNames = new HashSet();

    public AbstractViewAdapter(Class cls) {
        this.viewType = cls;
    }

    public final AdapterState stateOfName(String name) {
        if (this.supportedNames.contains(name)) {
            return AdapterState.Supported;
        }
        if (this.unsupportedNames.contains(name)) {
            return AdapterState.NotSupported;
        }
        return AdapterState.Unknown;
    }

    public final AdapterState stateOf(Class cls) {
        return stateOfName(cls.getName());
    }

    public final void markUnsupported(Class cls) {
        String name = cls.getName();
        if (!this.unsupportedNames.contains(name)) {
            this.unsupportedNames.add(name);
        }
    }

    public final void markSupported(Class cls) {
        String name = cls.getName();
        if (!this.supportedNames.contains(name)) {
            this.supportedNames.add(name);
        }
    }

    @Override
    public boolean supports(Class cls) {
        switch (stateOf(cls)) {
            case Supported:
                return true;
            case NotSupported:
                return false;
            case Unknown:
                // For example, with viewType EditText, a subclass of EditText yields true and its
                // name is cached in supportedNames, while a TextView yields false and is cached in
                // unsupportedNames.
                boolean isAssignableFrom = this.viewType.isAssignableFrom(cls);
                if (isAssignableFrom) {
                    markSupported(cls);
                    return isAssignableFrom;
                }
                markUnsupported(cls);
                return isAssignableFrom;
            default:
                return false;
        }
    }

    @Override
    public boolean notifyFocused(View view) {
        return false;
    }

    public enum AdapterState {
        Supported,
        NotSupported,
        Unknown
    }
}
