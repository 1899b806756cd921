/*
 * Builds a named metric as JSON: a type label mapped from an int code, with 0 giving basic and 1
 * giving timer, plus optional parameters copied into a JSON object.
 */
package app.deviceinfo;

import app.locale.JsonUtils;
import app.serialization.JsonSerializable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TimerMetric implements JsonSerializable {
    public static final Map typeNames = new HashMap();
    public final JSONObject json;

    static {
        typeNames.put(0, "basic");
        typeNames.put(1, "timer");
    }

    public TimerMetric(String name, int type, Map parameters) {
        json = new JSONObject();
        JsonUtils.putSafely(json, "name", name);
        JsonUtils.putSafely(json, "type", this.typeName(type));
        // A null parameter map leaves the parameters key out.
        if (parameters != null) {
            JsonUtils.putSafely(json, "parameters", new JSONObject(parameters));
        }

    }

    /**
     * For example, type 1 gives "timer", while type 5, which is not in the map, gives "basic".
     */
    public final String typeName(int type) {
        String typeName = (String) typeNames.get(type);
        // Unknown types fall back to the basic type
        if (typeName == null) {
            typeName = (String) typeNames.get(Integer.valueOf(0));
        }

        return typeName;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
