/*
 * Provides Map equality and toString logic, and shared functions that read the key or the value of
 * a Map.Entry. Equality is delegated to the entry sets, so two maps are equal when they hold the
 * same key-value pairs whatever their implementations.
 */
package com.google.common.collect;

import java.util.Map;

public abstract class MapHelpers {
    /**
     * Each enum constant is one shared, stateless function; apply casts its argument and throws
     * ClassCastException for anything that is not an entry.
     */
    private enum EntryFunction implements com.google.common.base.Function {
        KEY {
            @Override
            public Object apply(Object entry) {
                return ((Map.Entry) entry).getKey();
            }
        },
        VALUE {
            @Override
            public Object apply(Object entry) {
                return ((Map.Entry) entry).getValue();
            }
        }
    }

    static boolean equalsImpl(Map<?, ?> map, Object object) {
        if (map == object) {
            return true;
        }
        if (object instanceof Map) {
            return map.entrySet().equals(((Map) object).entrySet());
        }
        return false;
    }

    static com.google.common.base.Function keyFunction() {
        return EntryFunction.KEY;
    }

    static String toStringImpl(Map<?, ?> map) {
        // Output has the form {a=1, b=2}: the separator goes before every entry except the first,
        // and an empty map gives {}.
        StringBuilder sb = Collections2.newStringBuilderForCollection(map.size());
        sb.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }
        return sb.append('}').toString();
    }

    static com.google.common.base.Function valueFunction() {
        return EntryFunction.VALUE;
    }
}
