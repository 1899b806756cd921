package app.locale;

public abstract class EnumUtils {

    /** The constant with exactly this name, or null when there is none. */
    public static <E extends Enum<E>> E findEnumByName(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            // Matching is exact and case-sensitive; a null name matches nothing.
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
