package androidx.core.util;

/**
 * A Pools.Pool called as a(instance) to release and b() to acquire.
 */
public interface f_2<T> extends Pools.Pool<T> {
    boolean a(T instance);

    T b();

    @Override
    default T acquire() {
        return b();
    }

    @Override
    default boolean release(T instance) {
        return a(instance);
    }
}
