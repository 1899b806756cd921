package reflect;

/**
 * Calls into a class of hidden calls by position. The owner classes in this code base hold no
 * calls, so nothing is invoked and the result is null.
 */
public final class Invoker {

    private Invoker() {
    }

    /**
     * Always returns null; owner and args are never touched.
     */
    public static Object invoke(Class<?> owner, Object... args) {
        return null;
    }
}
