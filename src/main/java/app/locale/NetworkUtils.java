package app.locale;

public abstract class NetworkUtils {

    /** The device's connection; its name is what the device info reports. */
    public enum NetworkType {
        /**
         * Renaming a constant changes the name reported.
         */
        WIFI, CELLULAR, NONE, UNKNOWN
    }
}
