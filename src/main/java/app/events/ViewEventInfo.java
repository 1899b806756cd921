/*
 * Describes a UI event for a view, dialog or page unload: a fixed type name, an optional component
 * class, page name, views and event type, and a property map. Constructors and factories set the
 * type names View, Dialog or PageUnload, and the typed getters read Integer properties with
 * fallbacks.
 */
package app.events;

import android.view.View;

import logging.Logger;
import logging.LoggerFactory;
import app.metrics.ScreenTimerPair;

import java.util.HashMap;
import java.util.Map;

public class ViewEventInfo {

    public static final Logger LOGGER = LoggerFactory.getLogger(ViewEventInfo.class);
    /**
     * One shared instance; properties put on it are seen by every holder.
     */
    public static final ViewEventInfo NULLABLE = new ViewEventInfo("NULLABLE");
    public Class componentClass;
    public String pageName;
    public final String typeName;
    public final Map properties;
    public View view;
    public View dialogView;
    public AppContext.EventType eventType;

    public ViewEventInfo(View view) {
        this("View");
        this.view = view;
    }

    public ViewEventInfo(String typeName) {
        this(typeName, new HashMap());
    }

    /**
     * Uses the PageUnload type name but, unlike forPageUnload, leaves eventType null and adds no
     * metrics property.
     */
    public ViewEventInfo(Class componentClass, String pageName) {
        this("PageUnload");
        this.componentClass = componentClass;
        this.pageName = pageName;

    }

    /**
     * Keeps the given map itself, and getProperties returns it, so changes are shared with the
     * caller.
     */
    public ViewEventInfo(String typeName, Map properties) {
        this.typeName = typeName;
        this.properties = properties;
    }

    public static ViewEventInfo forDialog(View dialogView) {
        ViewEventInfo viewEventInfo = new ViewEventInfo("Dialog");
        viewEventInfo.dialogView = dialogView;
        return viewEventInfo;
    }

    public static ViewEventInfo forPageUnload(String pageName, ScreenTimerPair diff) {
        ViewEventInfo viewEventInfo = new ViewEventInfo("PageUnload");
        viewEventInfo.pageName = pageName;
        viewEventInfo.eventType = AppContext.EventType.PageUnload;
        viewEventInfo.putProperty("PageUnloadMetrics", diff);
        return viewEventInfo;
    }

    public Class getComponentClass() {
        return this.componentClass;
    }

    public Object getProperty(String propertyKey) {
        return this.getPropertyOrNull(propertyKey);
    }

    public void setEventType(AppContext.EventType eventType) {
        this.eventType = eventType;
    }

    public void setComponentClass(Class componentClass) {
        this.componentClass = componentClass;
    }

    public void putProperty(String propertyKey, Object propertyValue) {
        this.properties.put(propertyKey, propertyValue);
    }

    public final Object getPropertyOrNull(String propertyKey) {
        try {
            return this.properties.get(propertyKey);
        } catch (ClassCastException ex) {
            LOGGER.logException('e', "Can\'t cast object %s for propertyKey %s. returning null", ex, propertyKey);
            return null;
        }
    }

    /**
     * Returns -1 when the key is absent or holds a non-Integer, so a stored Long 5 also gives -1.
     */
    public int getComposeViewId() {
        Object o = this.properties.get("composeViewId");
        return o instanceof Integer ? (int) o : -1;
    }


    /**
     * Falls back to 0 rather than -1 for a missing or non-Integer value.
     */
    public int getViewType() {
        Object o = this.properties.get("type");
        return o instanceof Integer ? (int) o : 0;
    }

    public int getFlutterViewId() {
        Object o = this.properties.get("flutterViewId");
        return o instanceof Integer ? (int) o : -1;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public Map getProperties() {
        return this.properties;
    }

    public View getDialogView() {
        return this.dialogView;
    }

    public AppContext.EventType getEventType() {
        return this.eventType;
    }

    public View getView() {
        return this.view;
    }
}
