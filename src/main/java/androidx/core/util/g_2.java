package androidx.core.util;

/**
 * Pools.SimplePool under the f_2 names.
 */
public class g_2<T> extends Pools.SimplePool<T> implements f_2<T> {
    public g_2(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean a(T instance) {
        return release(instance);
    }

    @Override
    public T b() {
        return acquire();
    }
}
