package app.locale;

/**
 * The owner class ReflectionHelper hands to the invoker; it holds no calls.
 */
public final class HiddenCalls {

    /**
     * Private and empty, so the class is never instantiated.
     */
    private HiddenCalls() {
    }
}
