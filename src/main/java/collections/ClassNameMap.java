package collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Values keyed by class. A lookup takes the class's own entry, else the nearest superclass's, so an
 * entry for TextView also covers EditText unless EditText has its own.
 */
public class ClassNameMap {

    private final Map<Class, Object> values = new HashMap<>();

    public Object put(Class cls, Object value) {
        return values.put(cls, value);
    }

    public Object get(Class cls) {
        // Follows only the superclass chain, never interfaces. A stored null counts as absent, so
        // the lookup moves on to the superclass.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            Object value = values.get(c);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
