package app.locale;

public interface Transformer {
    /**
     * Maps one item to another; a null result is dropped by the callers in CollectionUtils.
     */
    Object apply(Object item);
}
