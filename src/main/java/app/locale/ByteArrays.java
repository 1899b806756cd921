/*
 * Byte-array search helpers, plus a lookup of a collection's first element and a compare over
 * several slices. indexOf and indexOfFrom delegate to indexOfRange. It scans start positions in
 * [start, end) for the first pattern byte and confirms each full match with indexOfWorker.
 * matchAll compares each array of a collection against its own slice of a content buffer.
 */
package app.locale;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

abstract public class ByteArrays {
    public static final Logger LOG = LoggerFactory.getLogger(ByteArrays.class);


    public static int indexOf(byte[] toSearch, byte[] pattern) {
        return indexOfFrom(toSearch, pattern, 0);
    }

    /**
     * The end is the array length, so the whole tail from start is searched.
     */
    public static int indexOfFrom(byte[] toSearch, byte[] pattern, int start) {
        return indexOfRange(toSearch, pattern, start, toSearch.length);
    }

    /**
     * A List uses get(0); any other collection gives whatever its iterator yields first. An empty
     * collection gives null.
     */
    public static Object first(Collection<?> collection) {
        if (collection.isEmpty()) {
            return null;
        }
        if (collection instanceof List) {
            return ((List<?>) collection).get(0);
        }
        return collection.iterator().next();
    }

    /**
     * Pairs the i-th array of the collection with slice i of content, which runs from
     * indexStart[i] for indexLength[i] bytes. The collection size must equal size, or the result
     * is false. Only the first indexLength[i] bytes of each array are compared.
     */
    public static boolean matchAll(Collection<byte[]> collection, byte[] content, int[] indexStart, int[] indexLength, int size) {
        if (collection == null || collection.size() == 0 || content == null || indexStart.length < size || indexLength.length < size) {
            LOG.log('e', "wrong inputs, collection=%s, indexStart=%s, indexLength=%s, content=%s", collection, indexStart, indexLength, LOG.bytesToString(content));
            // bad parameters
            return false;
        }

        if (collection.size() != size) {
            return false;
        }

        Iterator<byte[]> iterator = collection.iterator();
        for (int i = 0; i < size; i++) {
            byte[] data = iterator.next();
            if (content.length < indexStart[i] + indexLength[i]) {
                LOG.log('e', "wrong input i=%d, content.length=%d, indexStart=%d, indexLength=%d", i, content.length, indexStart[i], indexLength[i]);
                return false;
            }
            for (int j = 0; j < indexLength[i]; j++) {
                if (data[j] != content[indexStart[i] + j]) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int indexOfRange(byte[] toSearch, byte[] pattern, int start, int end) {
        if (toSearch.length == 0 || pattern.length == 0 || pattern.length > toSearch.length) {
            // empty input or a pattern longer than the input
            return -1;
        }

        // A candidate near the end whose pattern would run past the array is rejected by
        // indexOfWorker's bounds test, not by end. For example, searching {1,2} in {0,1,2} tries
        // i=1 and returns 1.
        for (int i = start; i < end; i++) {
            if (toSearch[i] == pattern[0] && indexOfWorker(toSearch, pattern, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean indexOfWorker(byte[] toSearch, byte[] pattern, int toSearchPos) {
        boolean found = true;
        for (int k = 0; k < pattern.length; k++) {
            if (toSearch.length <= (toSearchPos + k) || pattern[k] != toSearch[toSearchPos + k]) {
                // out of boundaries or the patterns do not match
                found = false;
                break;
            }
        }
        return found;
    }

    public static boolean contains(byte[] toSearch, byte[] pattern, int start, int length) {
        // For example, start 4 and length 3 search indices 4 to 6.
        return indexOfRange(toSearch, pattern, start, start + length) >= 0;
    }
}
