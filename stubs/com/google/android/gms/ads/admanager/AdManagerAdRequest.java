// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest (ad service): the custom targeting a
// banner is loaded with, each key with its list of values; adding to a key appends.
package com.google.android.gms.ads.admanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdManagerAdRequest {
    private final Map<String, List<String>> targeting;

    private AdManagerAdRequest(Map<String, List<String>> targeting) {
        this.targeting = targeting;
    }

    /**
     * A Map here; the SDK's getCustomTargeting returns a Bundle.
     */
    public Map<String, List<String>> getCustomTargeting() {
        return targeting;
    }

    public static final class Builder {
        private final Map<String, List<String>> targeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            targeting.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            targeting.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(targeting);
        }
    }
}
