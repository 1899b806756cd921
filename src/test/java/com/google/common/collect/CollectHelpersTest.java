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
        assertTrue(w_2.a(array, linked));
        assertTrue(w_2.a(linked, array));
        assertFalse(w_2.a(array, linked.subList(0, 3)));
        assertFalse(w_2.a(linked, Arrays.asList("a", null, "c", "a")));
        for (List<String> list : Arrays.asList(array, linked)) {
            assertEquals(0, w_2.b(list, "a"));
            assertEquals(3, w_2.d(list, "a"));
            assertEquals(1, w_2.d(list, null));
            assertEquals(-1, w_2.b(list, "z"));
        }
        assertEquals(array, w_2.g(array.iterator()));
        assertTrue(w_2.f().isEmpty());
    }

    @Test(expected = NullPointerException.class)
    public void listEqualityNeedsAList() {
        w_2.a(null, Arrays.asList());
    }

    @Test
    public void mapHelpers() {
        Map<String, String> map = new LinkedHashMap<>();
        assertEquals("{}", y_2.c(map));
        map.put("k1", "v1");
        map.put("k2", "v2");
        assertEquals("{k1=v1, k2=v2}", y_2.c(map));
        assertTrue(y_2.a(map, new TreeMap<>(map)));
        assertFalse(y_2.a(map, new HashMap<>()));
        Map.Entry<String, String> entry = map.entrySet().iterator().next();
        assertEquals("k1", y_2.b().apply(entry));
        assertEquals("v1", y_2.d().apply(entry));
    }
}
