package app.locale;

import android.content.res.Configuration;

/** Screen orientations, as Configuration.ORIENTATION_* values and as the names events carry. */
public abstract class OrientationUtils {

    /**
     * Any value other than portrait or landscape, ORIENTATION_UNDEFINED included, gives
     * "undefined", which parseOrientation maps back to ORIENTATION_UNDEFINED.
     */
    public static String orientationToString(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "undefined";
        }
    }

    /** The reverse of orientationToString; an unknown or null name is ORIENTATION_UNDEFINED. */
    public static int parseOrientation(String name) {
        // The literal is the receiver, so a null name falls through instead of throwing.
        if ("portrait".equals(name)) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        if ("landscape".equals(name)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }
}
