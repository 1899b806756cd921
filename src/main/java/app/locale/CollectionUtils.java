/*
 * Null-tolerant helpers over raw collections and maps: folding, lookups with defaults, mapping,
 * filtering, equality, joining and hashing. containsAnyOf runs through fold with an anonymous
 * Accumulator. mapNonNull and filterNonNull build their results with newEmptyLike, so List inputs
 * give an ArrayList and other inputs give a HashSet. For empty input they return the immutable
 * emptyOf collection instead.
 */
package app.locale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CollectionUtils {
    public static Object fold(Collection items, Accumulator accumulator, Object initial) {
        // Null or empty items give null rather than initial; containsAnyOf turns that null into
        // false with Boolean.TRUE.equals.
        if (isNullOrEmpty(items) || accumulator == null) {
            return null;
        }

        Object result = initial;
        for (Object value : items) {
            result = accumulator.combine(result, value);
        }

        return result;
    }

    public static Object getValueOr(Map map, String key, Object defaultValue) {
        // A key mapped to null is treated as missing and yields defaultValue.
        if (key != null && !isMapNullOrEmpty(map)) {
            Object value = map.get(key);
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    public static Boolean containsAnyOf(Collection target, List candidates) {
        // Each item is cast to String, so a non-String item throws ClassCastException. A null or
        // empty target gives false.
        return Boolean.TRUE.equals(fold(target, new Accumulator() {
            @Override
            public Object combine(Object initial, Object item) {
                return accumulate((Boolean) initial, (String) item);
            }

            public Boolean accumulate(Boolean initial, String item) {
                // Once true, the result stays true, but every item is still visited. Example:
                // target [a, b] with candidates [b] gives false, then true.
                return initial || (!isNullOrEmpty(candidates) && candidates.contains(item));
            }
        }, false));
    }

    public static Collection mapNonNull(Collection items, Transformer transformer) {
        if(items == null) {
            return null;
        }
        if (items.isEmpty()) {
            return emptyOf(items);
        }

        // For a non-List input the result is a HashSet, so duplicate results are stored once and
        // order is lost.
        Collection results = newEmptyLike(items);
        for (Object item : items) {
            if (item != null) {
                Object result = null;
                try {
                    // Transformer exceptions are swallowed, and a null result drops the item, so
                    // failed items disappear silently.
                    result = transformer.apply(item);
                } catch (Exception ignored) { /*ignored*/ }

                if (result != null) {
                    results.add(result);
                }
            }
        }

        return results;
    }

    public static Collection filterNonNull(Collection items, Filter filter) {
        if(items == null) {
            return null;
        }
        if (items.isEmpty()) {
            return emptyOf(items);
        }

        Collection results = newEmptyLike(items);
        for (Object item : items) {
            if (item != null && filter.apply(item)) {
                results.add(item);
            }
        }
        return results;
    }

    public static Collection newEmptyLike(Collection target) {
        if (target instanceof List) {
            return new ArrayList();
        }
        return new HashSet();
    }

    public static Collection emptyOf(Collection items) {
        if (items instanceof List) {
            return Collections.emptyList();
        }
        return Collections.emptySet();
    }

    public static boolean isNullOrEmpty(Collection data) {
        if (data == null || data.isEmpty()) {
            return true;
        }

        return false;
    }

    public static boolean isMapNullOrEmpty(Map data) {
        if (data == null || data.isEmpty()) {
            return true;
        }

        return false;
    }

    public static Object lastOr(List items, Object defaultValue) {
        // A null last element counts as missing and gives defaultValue, whereas last() returns
        // that null.
        if (isNullOrEmpty(items) || items.get(items.size() - 1) == null) {
            return defaultValue;
        }
        return items.get(items.size() - 1);
    }

    public static Object last(List items) {
        if (isNullOrEmpty(items)) {
            return null;
        }
        return items.get(items.size() - 1);
    }

    public static boolean isEqualCollection(Collection left, Collection right) {
        if (left == null && right == null) {
            return true;
        }

        if (left == null || right == null) {
            return false;
        }

        // Two empty collections count as equal even when one is a List and the other a Set, which
        // equals would reject.
        if (left.isEmpty() && right.isEmpty()) {
            return true;
        }

        if (left.size() != right.size()) {
            return false;
        }

        return left.equals(right);
    }

    public static boolean isEqualOrdered(Collection left, Collection right) {
        if (left == null && right == null) {
            return true;
        }

        if (left == null || right == null) {
            return false;
        }

        if (left.isEmpty() && right.isEmpty()) {
            return true;
        }

        if (left.size() != right.size()) {
            return false;
        }

        Iterator leftIterator = left.iterator();
        Iterator rightIterator = right.iterator();

        while ((leftIterator.hasNext()) && (rightIterator.hasNext())) {
            Object leftItem = leftIterator.next();
            Object rightItem = rightIterator.next();
            // A null element in left throws NullPointerException here.
            if (!leftItem.equals(rightItem)) {
                return false;
            }
        }
        return true;
    }

    public static String joinToString(Collection items) {
        if (isNullOrEmpty(items)) {
            return "";
        }

        StringBuilder builder = new StringBuilder("[");
        for (Object value : items) {
            builder.append(value).append(", ");
        }

        // Removes the trailing ", " after the last item; for example, "[1, 2, " becomes "[1, 2]".
        builder.delete(builder.length() - 2, builder.length()).append("]");
        return builder.toString();
    }

    public static int hashOf(Collection items) {
        int result = 1;

        if (items == null) {
            return 0;
        }

        for (Object value : items) {
            // Same 31-based formula as List.hashCode. For example, [1, 2] gives (1*31+1)*31+2 =
            // 994.
            result = result * 31 + (value == null ? 0 : value.hashCode());
        }

        return result;
    }
}
