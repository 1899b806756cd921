package app.serialization;

import org.json.JSONObject;

/** A value that renders itself as a JSON object. */
public interface JsonSerializable {

    JSONObject toJson();
}
