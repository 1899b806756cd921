/*
 * Builds the JSON body of a crash or ANR report in its constructor. Thread snapshots become an
 * array, and an anr object is added only for a positive sequence counter. addField can add string
 * fields afterwards, and toJson and toString both expose the same live object.
 */
package app.deviceinfo;

import android.text.TextUtils;

import app.capture.CrashProcessor;
import app.locale.JsonUtils;
import app.serialization.JsonSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashReport implements JsonSerializable {
    public final JSONObject json;

    public CrashReport(String type, String detail, String stackTrace, String name, Collection threads, long crashDuration, int sequenceCounter, boolean isFatal) {
        json = new JSONObject();
        JsonUtils.putSafely(json, "type", type);
        JsonUtils.putSafely(json, "detail", detail);
        JsonUtils.putSafely(json, "stackTrace", stackTrace);
        JsonUtils.putSafely(json, "name", name);
        JsonUtils.putSafely(json, "crashDuration", crashDuration);
        JsonUtils.putSafely(json, "isFatalException", isFatal);
        // A null or empty thread collection leaves out otherThreads entirely rather than writing
        // an empty array.
        if (threads != null && !threads.isEmpty()) {
            JsonUtils.putSafely(json, "otherThreads", new JSONArray(this.threadsToJson(threads)));
        }

        // A counter of zero or less means no anr section; for example, 3 gives
        // "anr":{"sequenceCounter":3}.
        if (sequenceCounter > 0) {
            JSONObject anr = new JSONObject();
            JsonUtils.putSafely(anr, "sequenceCounter", sequenceCounter);
            JsonUtils.putSafely(json, "anr", anr);
        }

    }

    /**
     * Each element must be a CrashProcessor.ThreadSnapshot; output order follows the collection's
     * iterator.
     */
    public final List threadsToJson(Collection threads) {
        ArrayList list = new ArrayList();
        Iterator iterator = threads.iterator();

        while (iterator.hasNext()) {
            CrashProcessor.ThreadSnapshot threadSnapshot = (CrashProcessor.ThreadSnapshot) iterator.next();
            JSONObject obj = new JSONObject();
            JsonUtils.putSafely(obj, "name", threadSnapshot.getName());
            JsonUtils.putSafely(obj, "state", threadSnapshot.getState());
            JsonUtils.putSafely(obj, "stackTrace", threadSnapshot.getStackTrace());
            list.add(obj);
        }

        return list;
    }

    public void addField(String key, String value) {
        // The field is skipped when either the key or the value is null or empty.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            JsonUtils.putSafely(json, key, value);
        }

    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public JSONObject toJson() {
        // Returns the stored object itself, so changes a caller makes show up in later calls and
        // in toString.
        return json;
    }
}
