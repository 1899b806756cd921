/*
 * Wraps an androidx Pool so that acquire() falls back to a Factory when the pool is empty, and
 * release() runs a Resetter before the instance is stored. Instances that implement Poolable also
 * get their tracker's recycled flag set to true on release and false on acquire. createPool() uses
 * a resetter that does nothing, while createListPool() clears each list on release.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

/**
 * Factories that pair a Pool with a Factory and a Resetter, so acquire() never yields null and
 * every instance passed to release() is reset before it is stored.
 */
public abstract class Pools {

    public interface Resetter<T> {
        public void reset(T object);
    }

    /**
     * One shared resetter that does nothing, used by createPool().
     */
    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object object) {
        }
    };

    private static Pool wrapWithDefaultReset(Pool pool, Factory factory) {
        return wrapPool(pool, factory, getNoOpResetter());
    }

    private static Pool wrapPool(Pool pool, Factory factory, Resetter resetter) {
        return new TrackedPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    public static Pool createPool(int poolSize, Factory factory) {
        return wrapWithDefaultReset(new SimplePool(poolSize), factory);
    }

    public static Pool createDefaultListPool() {
        // Default capacity of 20 pooled lists.
        return createListPool(20);
    }

    /**
     * Lists are cleared on release, so a list from acquire() is always empty.
     */
    public static Pool createListPool(int size) {
        return wrapPool(new SimplePool(size), new Factory() {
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

    private static final class TrackedPool<T> implements Pool<T> {

        private final Pool pool;
        private final Factory factory;
        private final Resetter resetter;

        TrackedPool(Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * The reset happens before storing, so a reset instance sits in the pool until it is
         * reused. When the SimplePool is already full, release returns false and the instance is
         * simply not kept.
         */
        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getTracker().setRecycled(true);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }

        @Override
        public T acquire() {
            Object result = pool.acquire();
            // An empty pool falls back to the factory, so callers get a new instance instead of
            // null.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // The recycled flag is set on pooled and new instances alike, so every acquired
            // Poolable is marked as in use.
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
