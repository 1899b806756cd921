/*
 * Wraps a JSON log record that a Builder fills in field by field. build hands the builder's own
 * JSONObject to the entry, so builder calls made after build still change that entry.
 */
package app.deviceinfo;

import android.text.TextUtils;

import app.locale.JsonUtils;
import app.serialization.JsonSerializable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogEntry implements JsonSerializable {
    public JSONObject json;

    public LogEntry(JSONObject json) {
        this.json = json;
    }

    public static LogEntry.Builder builder() {
        return new LogEntry.Builder();
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        public final JSONObject json;

        public Builder() {
            this(new JSONObject());
        }

        /**
         * Lets a builder keep filling an existing object, which is changed in place.
         */
        public Builder(JSONObject json) {
            this.json = json;
        }

        public LogEntry.Builder setId(int id) {
            JsonUtils.putSafely(json, "id", id);
            return this;
        }

        public LogEntry.Builder setTimestamp(long timestamp) {
            JsonUtils.putSafely(json, "timestamp", timestamp);
            return this;
        }

        public LogEntry.Builder setMessage(String message) {
            // A null or empty message leaves the key out rather than writing an empty string.
            if (!TextUtils.isEmpty(message)) {
                JsonUtils.putSafely(json, "message", message);
            }

            return this;
        }

        /**
         * entries must not be null, and each element must be a Map, which becomes one object in
         * the array. An empty collection adds no prev key.
         */
        public LogEntry.Builder setPrev(Collection entries) {
            JSONArray array = new JSONArray();
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                Map entry = (Map) iterator.next();
                array.put(new JSONObject(entry));
            }

            if (array.length() > 0) {
                JsonUtils.putSafely(json, "prev", array);
            }

            return this;
        }

        /**
         * Each call wraps the same JSONObject, so two entries built from one builder share it.
         */
        public LogEntry build() {
            return new LogEntry(json);
        }

        public LogEntry.Builder setErrorMessage(String message) {
            if (!TextUtils.isEmpty(message)) {
                JsonUtils.putSafely(json, "errorMessage", message);
            }

            return this;
        }

    }
}
