package app.monitor;

/**
 * Told a new value, such as the orientation, by its source.
 */
public interface IndexedListener {

    /**
     * For orientation the value is a Configuration.ORIENTATION_* constant, which OrientationUtils
     * turns into a name.
     */
    void onResult(Object source, int value);
}
