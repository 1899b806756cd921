package app.payload;

import app.event.TextInfo;
import app.event.UserAnomalyEvent;
import app.events.EventKind;
import app.deviceinfo.Metrics;
import app.serialization.JsonSerializable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of one event: each value set goes under its setter's name (empty values
 * are left out), JsonSerializable values as their JSON and collections as arrays.
 */
public final class EventBuilder {

    private EventBuilder() {
    }

    /**
     * Each call starts a new, empty JSON object. The setters change that object in place, and
     * build does not reset it, so a second build call adds to the same object.
     */
    public static EventBuilderStep newBuilder() {
        return new Step();
    }

    /** The builder's steps; each returns the builder. */
    public interface EventBuilderStep {
        EventBuilderStep setDeviceInfo(JsonSerializable deviceInfo);
        EventBuilderStep setScreenName(String screenName);
        EventBuilderStep setTimestamp(long timestamp);
        EventBuilderStep setName(String name);
        EventBuilderStep setValue(String value);
        EventBuilderStep setDetails(String details);
        EventBuilderStep setSessionHash(String sessionHash);
        EventBuilderStep setJsonData(JSONObject jsonData);
        EventBuilderStep setRequestConfig(JSONObject requestConfig);
        EventBuilderStep setSessionState(Metrics sessionState);
        EventBuilderStep setEventType(EventKind eventType);
        EventBuilderStep setPageTitle(String pageTitle);
        EventBuilderStep setContentInfo(JsonSerializable contentInfo);
        EventBuilderStep setSharedElements(Collection sharedElements);
        /** The texts of the hidden elements, and whether the event was flagged. */
        EventBuilderStep setHiddenElements(Collection hiddenElements, boolean flagged);
        EventBuilderStep setNodes(List nodes);
        EventBuilderStep setContextInfo(UserAnomalyEvent contextInfo);
        EventBuilderStep setGestureType(String gestureType);
        EventBuilderStep setFinished(boolean finished);
        EventBuilderStep setDurationMs(long durationMs);
        EventBuilderStep setMetadata(Map metadata);
        EventBuilderStep setText(String text);

        /**
         * The event's JSON text: the values set, then extraProps; the keys named in excludedKeys
         * are removed from it and from the objects it holds.
         */
        String build(Map extraProps, Collection excludedKeys);
    }

    private static final class Step implements EventBuilderStep {

        private final JSONObject json = new JSONObject();

        /**
         * An empty value is never written, so it does not replace a value set earlier under the
         * same key. A later non-empty value does replace it.
         */
        private EventBuilderStep put(String key, Object value) {
            Object rendered = render(value);
            // Only null, JSONObject.NULL, "" and empty arrays or objects count as empty. A
            // timestamp of 0 or a false boolean is still written.
            boolean empty = rendered == null || rendered == JSONObject.NULL
                    || (rendered instanceof String && ((String) rendered).isEmpty())
                    || (rendered instanceof JSONArray && ((JSONArray) rendered).length() == 0)
                    || (rendered instanceof JSONObject && ((JSONObject) rendered).length() == 0);
            if (!empty) {
                try {
                    json.put(key, rendered);
                } catch (JSONException e) {
                    // A value that org.json refuses becomes an IllegalArgumentException whose
                    // message is the key.
                    throw new IllegalArgumentException(key, e);
                }
            }
            return this;
        }

        /**
         * JsonSerializable is checked first, so a value that is also a TextInfo or an EventKind is
         * rendered with toJson.
         */
        private static Object render(Object value) {
            if (value instanceof JsonSerializable) {
                return ((JsonSerializable) value).toJson();
            }
            if (value instanceof TextInfo) {
                return ((TextInfo) value).getText();
            }
            if (value instanceof EventKind) {
                return ((EventKind) value).getCode();
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection) value) {
                    Object rendered = render(item);
                    // Only a null rendering is dropped. A null item goes through JSONObject.wrap
                    // and comes back as JSONObject.NULL, so it stays in the array.
                    if (rendered != null) {
                        array.put(rendered);
                    }
                }
                return array;
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                // Keys are converted with String.valueOf, so a null key becomes "null". Two keys
                // with the same string form keep the value that comes later in iteration order.
                for (Object entry : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    Object rendered = render(e.getValue());
                    if (rendered != null) {
                        try {
                            object.put(String.valueOf(e.getKey()), rendered);
                        } catch (JSONException ex) {
                            throw new IllegalArgumentException(String.valueOf(e.getKey()), ex);
                        }
                    }
                }
                return object;
            }
            // Strings, numbers and booleans come back unchanged. Every other type is left to
            // JSONObject.wrap.
            return JSONObject.wrap(value);
        }

        @Override public EventBuilderStep setDeviceInfo(JsonSerializable deviceInfo) { return put("deviceInfo", deviceInfo); }
        @Override public EventBuilderStep setScreenName(String screenName) { return put("screenName", screenName); }
        @Override public EventBuilderStep setTimestamp(long timestamp) { return put("timestamp", timestamp); }
        @Override public EventBuilderStep setName(String name) { return put("name", name); }
        @Override public EventBuilderStep setValue(String value) { return put("value", value); }
        @Override public EventBuilderStep setDetails(String details) { return put("details", details); }
        @Override public EventBuilderStep setSessionHash(String sessionHash) { return put("sessionHash", sessionHash); }
        @Override public EventBuilderStep setJsonData(JSONObject jsonData) { return put("jsonData", jsonData); }
        @Override public EventBuilderStep setRequestConfig(JSONObject requestConfig) { return put("requestConfig", requestConfig); }
        @Override public EventBuilderStep setSessionState(Metrics sessionState) { return put("sessionState", sessionState); }
        @Override public EventBuilderStep setEventType(EventKind eventType) { return put("eventType", eventType); }
        @Override public EventBuilderStep setPageTitle(String pageTitle) { return put("pageTitle", pageTitle); }
        @Override public EventBuilderStep setContentInfo(JsonSerializable contentInfo) { return put("contentInfo", contentInfo); }
        @Override public EventBuilderStep setSharedElements(Collection sharedElements) { return put("sharedElements", sharedElements); }

        @Override
        public EventBuilderStep setHiddenElements(Collection hiddenElements, boolean flagged) {
            put("hiddenElements", hiddenElements);
            // When flagged is false, no "flagged" key is written at all, so a missing key means
            // the event was not flagged.
            return flagged ? put("flagged", true) : this;
        }

        @Override public EventBuilderStep setNodes(List nodes) { return put("nodes", nodes); }
        @Override public EventBuilderStep setContextInfo(UserAnomalyEvent contextInfo) { return put("contextInfo", contextInfo); }
        @Override public EventBuilderStep setGestureType(String gestureType) { return put("gestureType", gestureType); }
        @Override public EventBuilderStep setFinished(boolean finished) { return finished ? put("finished", true) : this; }
        /**
         * A duration of zero or less is left out.
         */
        @Override public EventBuilderStep setDurationMs(long durationMs) { return durationMs > 0 ? put("durationMs", durationMs) : this; }
        @Override public EventBuilderStep setMetadata(Map metadata) { return put("metadata", metadata); }
        @Override public EventBuilderStep setText(String text) { return put("text", text); }

        /**
         * extraProps go through put, so they replace set values that share a key. An empty extra
         * value is dropped and leaves the set value in place.
         */
        @Override
        public String build(Map extraProps, Collection excludedKeys) {
            if (extraProps != null) {
                for (Object entry : extraProps.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            // Removal reaches only one level down. Excluding "id" removes json.id and
            // json.deviceInfo.id, but not an "id" inside an array item or deeper.
            if (excludedKeys != null) {
                for (Object key : excludedKeys) {
                    json.remove(String.valueOf(key));
                    // The key list is read after the top-level removal, so the removed key is not
                    // visited.
                    Iterator<String> names = json.keys();
                    while (names.hasNext()) {
                        Object child = json.opt(names.next());
                        if (child instanceof JSONObject) {
                            ((JSONObject) child).remove(String.valueOf(key));
                        }
                    }
                }
            }
            return json.toString();
        }
    }
}
