/*
 * Implements the List equality and index-search rules for any List, plus ArrayList factories. Each
 * operation uses an index loop when the list implements RandomAccess and walks an iterator
 * otherwise. Elements are compared with Objects.equal, so a null element matches only null.
 */
package com.google.common.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ListHelpers {
    static boolean equalsImpl(List<?> list, Object obj) {
        // checkNotNull throws NullPointerException for a null list before the identity test, and
        // the same reference is equal without reading any elements.
        if (obj == com.google.common.base.Preconditions.checkNotNull(list)) {
            return true;
        }
        if (obj instanceof List) {
            List<?> o = (List) obj;
            int s = list.size();
            // Different sizes end the check early: [a,b] against [a,b,c] returns false without
            // comparing elements.
            if (s != o.size()) {
                return false;
            }
            // Both lists must be RandomAccess for the indexed loop; if either is not, the iterator
            // path is used.
            if (list instanceof RandomAccess && (o instanceof RandomAccess)) {
                for (int i = 0; i < s; i++) {
                    if (!com.google.common.base.Objects.equal(list.get(i), o.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            Iterator<?> otherIterator = o.iterator();
            Iterator<?> listIterator = list.iterator();
            while (listIterator.hasNext()) {
                // Testing the other iterator first returns false instead of throwing when that
                // list runs out before this one.
                if (!otherIterator.hasNext() || !com.google.common.base.Objects.equal(listIterator.next(), otherIterator.next())) {
                    return false;
                }
            }
            // Elements left in the other list mean it is longer, so the lists differ.
            if (otherIterator.hasNext()) {
                return false;
            }
            return true;
        }
        return false;
    }

    static int indexOfImpl(List<?> list, Object value) {
        if (list instanceof RandomAccess) {
            return indexOfRandomAccess(list, value);
        }
        ListIterator<?> it = list.listIterator();
        while (it.hasNext()) {
            if (com.google.common.base.Objects.equal(value, it.next())) {
                // After next, previousIndex is the index of the element just returned, so a match
                // on the first element yields 0.
                return it.previousIndex();
            }
        }
        return -1;
    }

    /**
     * The null check comes first so each loop does one comparison per element; for a non-null
     * value, value.equals decides the match.
     */
    private static int indexOfRandomAccess(List<?> list, Object value) {
        int size = list.size();
        int i = 0;
        if (value != null) {
            while (i < size) {
                if (value.equals(list.get(i))) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        while (i < size) {
            if (list.get(i) == null) {
                return i;
            }
            i++;
        }
        return -1;
    }

    static int lastIndexOfImpl(List<?> list, Object value) {
        if (list instanceof RandomAccess) {
            return lastIndexOfRandomAccess(list, value);
        }
        // The iterator starts past the last element so previous walks backward and the first hit
        // is the last occurrence.
        ListIterator<?> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            if (com.google.common.base.Objects.equal(value, it.previous())) {
                // After previous, nextIndex is the index of the element just returned; searching x
                // in [x,y,x] gives 2.
                return it.nextIndex();
            }
        }
        return -1;
    }

    private static int lastIndexOfRandomAccess(List<?> list, Object value) {
        int i;
        if (value == null) {
            for (i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == null) {
                    return i;
                }
            }
        } else {
            for (i = list.size() - 1; i >= 0; i--) {
                if (value.equals(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static ArrayList newArrayList() {
        return new ArrayList();
    }

    /**
     * Drains the iterator into a new list, leaving the iterator exhausted.
     */
    public static ArrayList newArrayList(Iterator it) {
        ArrayList l = newArrayList();
        Iterators.addAll(l, it);
        return l;
    }
}
