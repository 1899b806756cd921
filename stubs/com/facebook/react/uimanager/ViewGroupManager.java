// Stand-in for React Native's ViewGroupManager (host type): creates a native view for JavaScript
// and sets its props. The host calls createView and updateProperty, which invokes the manager's
// @ReactProp method of that name with the view and the value.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import com.facebook.react.uimanager.annotations.ReactProp;

public abstract class ViewGroupManager<T extends ViewGroup> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public void updateProperty(T view, String propName, Object value) throws Exception {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(propName)) {
                try {
                    method.invoke(this, view, value);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                return;
            }
        }
        // An unknown prop throws here; React Native ignores it.
        throw new IllegalArgumentException("No prop " + propName + " on " + getName());
    }
}
