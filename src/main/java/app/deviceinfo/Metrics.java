/*
 * Assembles a metrics JSON object: memory figures in the constructor, then optional setters for
 * CPU, battery, timing and per-fragment data. Per-fragment maps become arrays of objects holding
 * render and dwell times. Entries that recorded neither time are dropped.
 */
package app.deviceinfo;

import app.locale.CollectionUtils;
import app.locale.JsonUtils;
import app.serialization.JsonSerializable;
import app.metrics.ScreenTimerPair;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Metrics implements JsonSerializable {
    public final JSONObject json;

    public Metrics(long totalMemory, int usedMemory, long freeMemory) {
        json = new JSONObject();
        JsonUtils.putSafely(json, "totalMemoryBytes", totalMemory);
        JsonUtils.putSafely(json, "usedMemoryBytes", usedMemory);
        JsonUtils.putSafely(json, "freeMemoryBytes", freeMemory);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    /**
     * The value must be a ScreenTimerPair. renderTime comes from its activity timer and dwellTime
     * from its fragment timer, each written only when positive. For example, 0 ms and 250 ms give
     * {dwellTime:250,name:key}.
     */
    public final JSONObject buildFragmentMetric(Map.Entry fragmentEntry) {
        JSONObject obj = new JSONObject();
        ScreenTimerPair timer = (ScreenTimerPair) fragmentEntry.getValue();
        long renderTime = timer.getActivityTimer().getElapsedMs();
        if (renderTime > 0L) {
            JsonUtils.putSafely(obj, "renderTime", renderTime);
        }

        long dwellTime = timer.getFragmentTimer().getElapsedMs();
        if (dwellTime > 0L) {
            JsonUtils.putSafely(obj, "dwellTime", dwellTime);
        }

        // Entries without any recorded time are skipped
        if (obj.length() > 0) {
            // The name is added after the length check so that it does not count as a recorded
            // time.
            JsonUtils.putSafely(obj, "name", fragmentEntry.getKey());
            return obj;
        } else {
            return null;
        }
    }

    public void setCpuTime(long value) {
        JsonUtils.putSafely(json, "cpuTime", value);
    }

    public void setBatteryLevel(Float value) {
        JsonUtils.putSafely(json, "batteryLevel", value);
    }

    public void setDwellTime(Long value) {
        JsonUtils.putSafely(json, "dwellTime", value);
    }

    public void putMetricMap(String key, Map metricMap) {
        // A null or empty map writes nothing. A non-empty map whose entries all lack times still
        // writes an empty array under key.
        if (!CollectionUtils.isMapNullOrEmpty(metricMap)) {
            JSONArray arr = new JSONArray();
            Iterator iterator = metricMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry fragmentEntry = (Map.Entry) iterator.next();
                JSONObject metric = buildFragmentMetric(fragmentEntry);
                if (metric != null) {
                    arr.put(metric);
                }
            }

            JsonUtils.putSafely(json, key, arr);
        }
    }

    public void setCpu(List values) {
        // A null or empty list leaves the cpu key out.
        if (values != null && !values.isEmpty()) {
            JsonUtils.putSafely(json, "cpu", new JSONArray(values));
        }
    }

    public void setFragmentsMetrics(Map values) {
        putMetricMap("fragmentsMetrics", values);
    }

    public void setRenderTime(Long value) {
        JsonUtils.putSafely(json, "renderTime", value);
    }

    public void setFocusTime(Long value) {
        JsonUtils.putSafely(json, "focusTime", value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
