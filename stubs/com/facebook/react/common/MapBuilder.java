// Stand-in for React Native's MapBuilder (host type): builds the plain maps a view manager exports
// to JavaScript.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {
    private MapBuilder() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Map of(Object key, Object value) {
        return builder().put(key, value).build();
    }

    public static final class Builder {
        private final Map map = new HashMap();

        public Builder put(Object key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map build() {
            return map;
        }
    }
}
