package app.locale;

public interface Filter {
    /**
     * Returns true to keep the item; null items never reach this call.
     */
    boolean apply(Object item);
}
