package app.locale;

import java.util.Locale;

public abstract class LocaleUtils {

    /** The locale for machine-readable text, whatever the device's language. */
    public static Locale getUsLocale() {
        // Keeps formatting such as decimal points the same whatever the device locale.
        return Locale.US;
    }
}
