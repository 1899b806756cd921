package app.locale;

public abstract class ClassNameUtils {

    /** The simple name of the object's class, or "null". */
    public static String getSimpleClassName(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    /** The text after the last '.', so "com.example.MainActivity" gives "MainActivity". */
    public static String stripPackageName(String className) {
        // A name without a dot is returned whole, since lastIndexOf gives -1.
        return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
    }
}
