package app.pool;

import android.util.Log;

import androidx.core.util.f_2;
import androidx.core.util.g_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Factories that pair an f_2 pool with a Factory and a Resetter, so b() never yields null and
 * every instance passed to a() is reset before it is stored.
 */
public abstract class Pools {

    public interface Resetter<T> {
        public void reset(T object);
    }

    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object object) {
        }
    };

    private static f_2 wrapWithDefaultReset(f_2 pool, Factory factory) {
        return wrapPool(pool, factory, getNoOpResetter());
    }

    private static f_2 wrapPool(f_2 pool, Factory factory, Resetter resetter) {
        return new TrackedPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    /**
     * Uses the no-op resetter, so pooled objects keep whatever state they had when released.
     */
    public static f_2 createPool(int poolSize, Factory factory) {
        return wrapWithDefaultReset(new g_2(poolSize), factory);
    }

    public static f_2 createDefaultListPool() {
        return createListPool(20);
    }

    /**
     * Lists are cleared on release, so a list from b() is always empty.
     */
    public static f_2 createListPool(int size) {
        return wrapPool(new g_2(size), new Factory() {
            @Override
            public List create() {
                return new ArrayList();
            }
        }, new Resetter<List>() {
            @Override
            public void reset(List object) {
                object.clear();
            }
        });
    }

    /**
     * Wraps a pool so a Poolable's tracker reads recycled while pooled and not recycled once
     * handed out.
     */
    private static final class TrackedPool<T> implements f_2<T> {

        private final f_2 pool;
        private final Factory factory;
        private final Resetter resetter;

        TrackedPool(f_2 pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * Marks and resets before storing; the instance is reset even when the inner pool refuses
         * it and returns false.
         */
        @Override
        public boolean a(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getTracker().setRecycled(true);
            }
            resetter.reset(instance);
            return pool.a(instance);
        }

        @Override
        public T b() {
            // An empty inner pool returns null, which falls through to the factory; a Factory
            // returning null would fail on getClass when verbose logging is on.
            Object result = pool.b();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getTracker().setRecycled(false);
            }
            return (T) result;
        }
    }

    public interface Poolable {
        public QueuedEvent getTracker();
    }

    public interface Factory<T> {
        public T create();
    }
}
