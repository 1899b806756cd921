package com.google.common.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CollectHelpersTest {
    @Test
    public void listHelpers() {
        List<String> array = Arrays.asList("a", null, "b", "a");
        List<String> linked = new LinkedList<>(array);
        assertTrue(ListHelpers.equalsImpl(array, linked));
        assertTrue(ListHelpers.equalsImpl(linked, array));
        // A three-element prefix with the same leading elements is still unequal, so length counts
        // as well as each element.
        assertFalse(ListHelpers.equalsImpl(array, linked.subList(0, 3)));
        assertFalse(ListHelpers.equalsImpl(linked, Arrays.asList("a", null, "c", "a")));
        for (List<String> list : Arrays.asList(array, linked)) {
            assertEquals(0, ListHelpers.indexOfImpl(list, "a"));
            assertEquals(3, ListHelpers.lastIndexOfImpl(list, "a"));
            // null is matched as an ordinary element; the only null sits at index 1.
            assertEquals(1, ListHelpers.lastIndexOfImpl(list, null));
            assertEquals(-1, ListHelpers.indexOfImpl(list, "z"));
        }
        assertEquals(array, ListHelpers.newArrayList(array.iterator()));
        assertTrue(ListHelpers.newArrayList().isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void listEqualityNeedsAList() {
        // A null first list throws instead of returning false.
        ListHelpers.equalsImpl(null, Arrays.asList());
    }

    @Test
    public void mapHelpers() {
        Map<String, String> map = new LinkedHashMap<>();
        // An empty map prints as "{}". Entries print in iteration order, so the LinkedHashMap
        // gives k1 before k2.
        assertEquals("{}", MapHelpers.toStringImpl(map));
        map.put("k1", "v1");
        map.put("k2", "v2");
        assertEquals("{k1=v1, k2=v2}", MapHelpers.toStringImpl(map));
        // Map type and order do not matter: a TreeMap copy with the same entries is equal.
        assertTrue(MapHelpers.equalsImpl(map, new TreeMap<>(map)));
        assertFalse(MapHelpers.equalsImpl(map, new HashMap<>()));
        Map.Entry<String, String> entry = map.entrySet().iterator().next();
        assertEquals("k1", MapHelpers.keyFunction().apply(entry));
        assertEquals("v1", MapHelpers.valueFunction().apply(entry));
    }
}
