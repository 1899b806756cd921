// Stand-in for the ad SDK's ad request (ad service, imported as adserving.ManagedAdRequest): the
// targeting a banner is loaded with, each key with its list of values; adding to a key appends.
package adserving;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ManagedAdRequest {
    private final Map<String, List<String>> targeting;

    private ManagedAdRequest(Map<String, List<String>> targeting) {
        this.targeting = targeting;
    }

    public Map<String, List<String>> getTargeting() {
        return targeting;
    }

    public static final class Builder {
        private final Map<String, List<String>> targeting = new LinkedHashMap<>();

        public Builder addTargeting(String key, String value) {
            targeting.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder addTargetingList(String key, List<String> values) {
            targeting.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
            return this;
        }

        public ManagedAdRequest build() {
            return new ManagedAdRequest(targeting);
        }
    }
}
