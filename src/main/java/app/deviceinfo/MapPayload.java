/*
 * Turns a map into a JSON object once, at construction, and returns that same object on each
 * toJson call.
 */
package app.deviceinfo;

import app.serialization.JsonSerializable;

import java.util.Map;

import org.json.JSONObject;

public class MapPayload implements JsonSerializable {
    public JSONObject json;

    public MapPayload(Map data) {
        json = new JSONObject(data);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
