package app.locale;

import android.graphics.Point;
import android.graphics.Rect;

import app.errors.HookException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers. Parsing failures are rethrown unchecked, as HookException with the
 * JSONException as cause.
 */
public abstract class JsonUtils {

    /** Puts the value, or drops it when JSON cannot hold it (a NaN, for example). */
    public static void putSafely(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // the key is left out
        }
    }

    /** The key's value as a string, or null when the key is absent or null. */
    public static String safeGetString(JSONObject json, String key) {
        // The isNull check returns a real null where optString would give text. Non-string values
        // come back in their string form.
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A shallow copy: the copy's top-level keys can be removed without touching the original. */
    public static JSONObject copyJsonObject(JSONObject json) {
        // Nested objects and arrays are shared with the original, so changing them changes both.
        JSONObject copy = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putSafely(copy, key, json.opt(key));
        }
        return copy;
    }

    public static JSONObject pointToJson(Point point) {
        JSONObject json = new JSONObject();
        putSafely(json, "x", point.x);
        putSafely(json, "y", point.y);
        return json;
    }

    public static JSONArray rectsToJsonArray(Collection<Rect> rects) {
        JSONArray array = new JSONArray();
        for (Rect rect : rects) {
            JSONObject json = new JSONObject();
            putSafely(json, "left", rect.left);
            putSafely(json, "top", rect.top);
            putSafely(json, "right", rect.right);
            putSafely(json, "bottom", rect.bottom);
            array.put(json);
        }
        return array;
    }

    /** Objects become maps and arrays lists, at every depth; JSON null becomes null. */
    public static Map<String, Object> parseJsonToMap(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            // Invalid input is rethrown unchecked, so callers are not forced to catch it.
            throw new HookException(e);
        }
    }

    /** Replaces, in place and at every depth, each string value that holds a JSON object or array. */
    public static void parseNestedJsonValues(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            entry.setValue(parseNested(entry.getValue()));
        }
    }

    /** The map as a JSON string, without the excluded keys. */
    public static String toJsonString(Map map, List exclude) {
        // An empty rename map, so every key keeps its name.
        return toJsonStringWithOverrides(map, new HashMap<String, String>(), exclude);
    }

    /** The map as a JSON string: the dropped keys left out, then the remaining keys renamed. */
    public static String toJsonStringWithOverrides(Map<String, Object> map, Map<String, String> renames,
                                                   List<String> dropKeys) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            // Drops are matched against the original key before renaming. Two keys renamed to the
            // same name keep only one, in no set order.
            if (!dropKeys.contains(key)) {
                copy.put(renames.containsKey(key) ? renames.get(key) : key, entry.getValue());
            }
        }
        return new JSONObject(copy).toString();
    }

    private static Object parseNested(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Only trimmed text starting with a brace or bracket is tried; other strings stay as
            // they are.
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    // Parsed values are scanned again, so JSON text inside them is expanded too.
                    return parseNested(fromJson(new JSONTokener(text).nextValue()));
                } catch (JSONException e) {
                    // Text that looks like JSON but fails to parse is kept as it was, untrimmed.
                    return value;
                }
            }
        } else if (value instanceof Map) {
            // Nested maps and lists are changed in place, so they must be mutable.
            parseNestedJsonValues((Map<String, Object>) value);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, parseNested(list.get(i)));
            }
        }
        return value;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so results hold no sentinel.
        return value == JSONObject.NULL ? null : value;
    }
}
