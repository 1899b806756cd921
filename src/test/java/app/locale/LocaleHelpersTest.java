package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

/** The ring buffer, the collection helpers and the raw query reader. */
public class LocaleHelpersTest {

    @Test
    public void ringBufferIteratesBackwardsAndRemovesEveryPresentElement() {
        CircularList list = new CircularList(3, String.class);
        list.addAll(Arrays.asList("a", "b", "c"));
        List<Object> backwards = new ArrayList<>();
        ListIterator iterator = list.listIterator(3);
        // The bound of 4 stops the loop if hasPrevious never turns false.
        for (int i = 0; i < 4 && iterator.hasPrevious(); i++) {
            backwards.add(iterator.previous());
        }
        assertEquals(Arrays.asList("c", "b", "a"), backwards);

        // "b" and "c" are removed and the absent "x" is ignored, leaving only "a".
        assertFalse(list.removeAll(Arrays.asList("x", "b", "c")));
        assertEquals(Collections.singletonList("a"), Arrays.asList(list.toArray()));
    }

    @Test
    public void containsAnyOfIsFalseForAnEmptyTarget() {
        // An empty first list never matches, whatever the candidates.
        assertFalse(CollectionUtils.containsAnyOf(Collections.emptyList(), Arrays.asList("Home")));
        assertTrue(CollectionUtils.containsAnyOf(Arrays.asList("Home"), Arrays.asList("Search", "Home")));
    }

    @Test
    public void extractsTheWholeValueOfAKey() {
        byte[] request = "a=1&id=42&b=7".getBytes();
        // The value runs to the next '&' or, for the last key, to the end of the bytes.
        assertEquals("42", new String(UrlUtils.extractValue(request, "id=".getBytes(), 10)));
        assertEquals("7", new String(UrlUtils.extractValue(request, "b=".getBytes(), 10)));
    }
}
