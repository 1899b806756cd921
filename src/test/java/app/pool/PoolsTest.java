package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.f_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {
    @Test
    public void listPoolHandsBackClearedLists() {
        f_2 pool = Pools.createDefaultListPool();
        List list = (List) pool.b();
        list.add("x");
        assertTrue(pool.a(list));
        assertSame(list, pool.b());
        assertTrue(list.isEmpty());
    }

    @Test
    public void trackersFollowThePoolAndAFullPoolRefuses() {
        List<Item> created = new ArrayList<>();
        f_2 pool = Pools.createPool(1, () -> {
            Item item = new Item();
            created.add(item);
            return item;
        });
        Item first = (Item) pool.b();
        Item second = (Item) pool.b();
        assertNotSame(first, second);
        assertTrue(pool.a(first));
        assertTrue(first.tracker.isRecycled());
        assertFalse(pool.a(second));
        assertTrue(second.tracker.isRecycled());
        assertSame(first, pool.b());
        assertFalse(first.tracker.isRecycled());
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
