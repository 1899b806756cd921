package app.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration over a map, as parsed from JSON or built by the agent.
 */
public class MapConfiguration extends Config {

    public MapConfiguration(Map<String, Object> values, int source) {
        // A shallow copy: later top-level changes to the caller's map do not show here.
        super(new HashMap<>(values), source);
    }
}
