package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools.Pool;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {
    @Test
    public void listPoolHandsBackClearedLists() {
        Pool pool = Pools.createDefaultListPool();
        List list = (List) pool.acquire();
        list.add("x");
        // Releasing the list clears it, so the same instance comes back empty on the next acquire.
        assertTrue(pool.release(list));
        assertSame(list, pool.acquire());
        assertTrue(list.isEmpty());
    }

    @Test
    public void trackersFollowThePoolAndAFullPoolRefuses() {
        List<Item> created = new ArrayList<>();
        Pool pool = Pools.createPool(1, () -> {
            Item item = new Item();
            created.add(item);
            return item;
        });
        Item first = (Item) pool.acquire();
        Item second = (Item) pool.acquire();
        assertNotSame(first, second);
        assertTrue(pool.release(first));
        assertTrue(first.tracker.isRecycled());
        // The pool holds one item and first is already in it, so releasing second is refused. Its
        // tracker is still marked recycled.
        assertFalse(pool.release(second));
        assertTrue(second.tracker.isRecycled());
        assertSame(first, pool.acquire());
        // Acquiring from the pool clears the recycled mark again.
        assertFalse(first.tracker.isRecycled());
        // The factory ran only twice: the third acquire reused first.
        assertEquals(2, created.size());
    }

    private static final class Item implements Pools.Poolable {
        final QueuedEvent tracker = new QueuedEvent();

        @Override
        public QueuedEvent getTracker() {
            return tracker;
        }
    }
}
