package app.element;

import org.json.JSONException;
import org.json.JSONObject;

import app.locale.Transformer;
import web.EventMetadata;

/**
 * Makes the parser of the element events a page posts through the web view bridge: a JSON object
 * with the element's name, type, value, visualName, hint and title.
 */
public final class ElementTrackerFactory {

    /**
     * Not instantiable; it only holds create.
     */
    private ElementTrackerFactory() {
    }

    public static Transformer<String, EventMetadata> create() {
        return new Transformer<String, EventMetadata>() {
            @Override
            public EventMetadata apply(String json) {
                try {
                    JSONObject o = new JSONObject(json);
                    // A missing key gives null for that field rather than failing the parse.
                    return new EventMetadata(o.optString("name", null), o.optString("type", null),
                            o.optString("value", null), o.optString("visualName", null),
                            o.optString("hint", null), o.optString("title", null));
                } catch (JSONException e) {
                    // Null here makes ElementTracker drop the event.
                    return null;
                }
            }
        };
    }
}
