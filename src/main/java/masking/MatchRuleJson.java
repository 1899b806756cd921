package masking;

import app.locale.JsonUtils;

import app.serialization.JsonSerializable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON representation of a masking rule's match criteria.
 * Defines the parameters used to match views against a masking rule.
 */
public class MatchRuleJson implements JsonSerializable {

    // Key-value pairs that define the rule's matching parameters
    public final Collection parameters;
    // Rule type
    public final String type;
    // URL pattern this rule applies to
    public final String urlMatcher;

    /**
     * Creates a new MatchRuleJson with the specified matching criteria.
     *
     * @param parameters Collection of key-value pairs defining matching parameters
     * @param type Rule type
     * @param urlMatcher URL pattern this rule applies to
     */
    public MatchRuleJson(Collection parameters, String type, String urlMatcher) {
        this.parameters = parameters;
        this.type = type;
        this.urlMatcher = urlMatcher;
    }

    /**
     * Converts the rule match criteria to JSON format.
     *
     * @return JSONObject representation of the match criteria
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonParameters = new JSONArray();
        // Every parameter must be a Map, or the cast fails.
        Iterator iterator = parameters.iterator();
        while (iterator.hasNext()) {
            Map parameter = (Map) iterator.next();
            jsonParameters.put(new JSONObject(parameter));
        }
        JsonUtils.putSafely(jsonObject, "parameters", jsonParameters);
        JsonUtils.putSafely(jsonObject, "type", type);
        JsonUtils.putSafely(jsonObject, "urlMatcher", urlMatcher);
        return jsonObject;
    }
}
