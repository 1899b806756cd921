package app.deviceinfo;

import android.graphics.Point;
import android.graphics.Rect;

import app.event.EventRecord;
import app.events.ActionType;
import app.serialization.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content info of a UI event: what was acted on (type, names, value, point, selector, the
 * texts shown beside it). Its JSON has one key per field that was set; null and empty values are
 * left out.
 */
public class ViewDescription implements JsonSerializable {

    /**
     * Holds only set, non-empty values. build passes a fresh copy, so later builder calls do not
     * reach this map.
     */
    private final Map<String, Object> fields;

    private ViewDescription(Map<String, Object> fields) {
        this.fields = fields;
    }

    public static ViewDescriptionBuilder builder(ActionType actionType, String name) {
        // A null or empty name leaves "text" unset.
        return newBuilder().setActionType(actionType).setText(name);
    }

    public static ViewDescriptionBuilder newBuilder() {
        return new ViewDescriptionBuilder(new LinkedHashMap<>());
    }

    /** A builder holding a copy of the description's fields, read back from its JSON. */
    public static ViewDescriptionBuilder toBuilder(ViewDescription description) throws JSONException {
        // Values come back in JSON form, so a list set as a Collection returns as a JSONArray.
        JSONObject json = new JSONObject(description.toJson().toString());
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, json.get(key));
        }
        return new ViewDescriptionBuilder(fields);
    }

    /** The element's text (its name). */
    public String getText() {
        return (String) fields.get("text");
    }

    public String getHint() {
        return (String) fields.get("hint");
    }

    public String getValue() {
        return (String) fields.get("value");
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                Object value = field.getValue();
                // Collections are wrapped so that they serialize as JSON arrays.
                json.put(field.getKey(), value instanceof Collection ? new JSONArray((Collection) value) : value);
            }
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite numbers. This is rethrown unchecked, so
            // toJson declares nothing.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Each call builds a new JSON object from the fields.
        return toJson().toString();
    }

    public static class ViewDescriptionBuilder {

        private final Map<String, Object> fields;

        ViewDescriptionBuilder(Map<String, Object> fields) {
            this.fields = fields;
        }

        /**
         * Null, "" and empty collections remove the key, so they clear a value set earlier. false
         * and 0 are kept.
         */
        private ViewDescriptionBuilder put(String key, Object value) {
            if (value == null || (value instanceof String && ((String) value).isEmpty())
                    || (value instanceof Collection && ((Collection) value).isEmpty())) {
                fields.remove(key);
            } else {
                fields.put(key, value);
            }
            return this;
        }

        public ViewDescriptionBuilder setTypeName(String typeName) {
            return put("typeName", typeName);
        }

        public ViewDescriptionBuilder setFragment(boolean fragment) {
            // Kept even when false, since put drops only null and empty values.
            return put("isFragment", fragment);
        }

        public ViewDescriptionBuilder setId(String id) {
            return put("id", id);
        }

        public ViewDescriptionBuilder setText(String text) {
            return put("text", text);
        }

        public ViewDescriptionBuilder setActivityName(String activityName) {
            return put("activityName", activityName);
        }

        public ViewDescriptionBuilder setScreenName(String screenName) {
            return put("screenName", screenName);
        }

        public ViewDescriptionBuilder setChildIds(Collection<String> childIds) {
            return put("childIds", childIds);
        }

        public ViewDescriptionBuilder setValue(String value) {
            return put("value", value);
        }

        public ViewDescriptionBuilder setVisualName(String visualName) {
            return put("visualName", visualName);
        }

        public ViewDescriptionBuilder setHint(String hint) {
            return put("hint", hint);
        }

        public ViewDescriptionBuilder setTitle(String title) {
            return put("title", title);
        }

        public ViewDescriptionBuilder setPoint(Point point) {
            if (point == null) {
                // A null point clears both coordinates.
                return put("x", null).put("y", null);
            }
            return put("x", point.x).put("y", point.y);
        }

        public ViewDescriptionBuilder setIndex(int index) {
            return put("index", index);
        }

        public ViewDescriptionBuilder setActionType(ActionType actionType) {
            // Stored as the action's text, and null clears it.
            return put("action", actionType == null ? null : actionType.toString());
        }

        public ViewDescriptionBuilder setFirstEvent(boolean firstEvent) {
            return put("isFirstEvent", firstEvent);
        }

        public ViewDescriptionBuilder setClassName(String className) {
            return put("className", className);
        }

        public ViewDescriptionBuilder setComponentId(String componentId) {
            return put("componentId", componentId);
        }

        /** The event's time and index. */
        public ViewDescriptionBuilder setRecordInfo(EventRecord record) {
            // Both values are kept even when they are zero.
            return put("time", record.getDurationMs()).put("eventIndex", record.getEventIndex());
        }

        /** Where the touch started. */
        public ViewDescriptionBuilder setTouchInfo(EventRecord record) {
            Point start = record.getStartPoint();
            // A missing start point, or INVALID_POINT, leaves any earlier touchX and touchY in
            // place.
            if (start == null || EventRecord.INVALID_POINT.equals(start)) {
                return this;
            }
            return put("touchX", start.x).put("touchY", start.y);
        }

        public ViewDescriptionBuilder setSelector(String selector) {
            return put("selector", selector);
        }

        public ViewDescriptionBuilder setInHierarchy(boolean inHierarchy) {
            return put("inHierarchy", inHierarchy);
        }

        public ViewDescriptionBuilder setContentDescription(String contentDescription) {
            return put("contentDescription", contentDescription);
        }

        public ViewDescriptionBuilder viewId(int viewId) {
            return put("viewId", viewId);
        }

        public ViewDescriptionBuilder bounds(Rect bounds) {
            // Flattened as "left top right bottom", e.g. "0 0 100 50".
            return put("bounds", bounds == null ? null : bounds.flattenToString());
        }

        public ViewDescription build() {
            // Copied, so the builder can go on being used without changing descriptions already
            // built. Collection values themselves are shared.
            return new ViewDescription(new LinkedHashMap<>(fields));
        }
    }
}
