package app.event;

import app.locale.JsonUtils;
import app.serialization.JsonSerializable;

import org.json.JSONObject;

/**
 * The struggle an event shows (a rage click, a dead click...), attached to it as its context.
 */
public class UserAnomalyEvent implements JsonSerializable {

    public enum AnomalyType {
        DEAD_CLICK("deadClick"),
        RAGE_CLICK("rageClick"),
        TOO_MANY_TILTS("tooManyTilts"),
        ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidationError");

        /**
         * This string is written to the JSON and is the settings key, so changing it changes both.
         */
        private final String value;

        AnomalyType(String value) {
            this.value = value;
        }

        /** The key of this struggle's settings under "struggles". */
        public String getValue() {
            return value;
        }
    }

    private final AnomalyType type;
    private final boolean limitReached;
    /**
     * When count is null, putting it removes the key, so "count" is left out of the JSON.
     */
    private final Integer count;

    public UserAnomalyEvent(AnomalyType type, boolean limitReached, Integer count) {
        this.type = type;
        this.limitReached = limitReached;
        this.count = count;
    }

    /** The struggle as the event's "contextInfo": its type key, whether the trigger count was just reached, and the count. */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putSafely(json, "type", type.getValue());
        JsonUtils.putSafely(json, "limitReached", limitReached);
        JsonUtils.putSafely(json, "count", count);
        return json;
    }
}
