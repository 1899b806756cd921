package app.locale;

import java.util.Map;
import java.util.Objects;

public abstract class ObjectUtils {

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** The map's entries as text, for log messages. */
    public static String describe(Map map) {
        // A null map gives the text "null" rather than throwing.
        return String.valueOf(map);
    }
}
