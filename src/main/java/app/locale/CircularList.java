/*
 * A fixed-capacity ring buffer exposed as a raw List. add writes at a running counter modulo
 * capacity and overwrites the oldest slot once the buffer is full; index-based methods also wrap
 * modulo capacity. Empty slots hold emptyValue, and size, toArray and retainAll detect them by
 * reference comparison. Iterators work on a snapshot copy and start at writeIndex modulo capacity,
 * so a full buffer is walked from oldest to newest.
 */
package app.locale;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CircularList implements List {
	public final int capacity;
	public final Object[] elements;
	/**
	 * Counts every add; only clear resets it. Example with capacity 3: adding a, b, c, d leaves
	 * [d, b, c] and writeIndex 4.
	 */
	public int writeIndex = 0;
	public final Object emptyValue;

	public CircularList(int capacity, Class elementsType) {
		this(capacity, elementsType, null);
	}

	public CircularList(int capacity, Class elementsType, Object emptyValue) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("Expecting capacity larger then 0");
		}
		this.capacity = capacity;
		this.emptyValue = emptyValue;
		// Array.newInstance makes an array of elementsType, so storing an element of another type
		// throws ArrayStoreException.
		this.elements = (Object[]) Array.newInstance(elementsType, capacity);
		// Fills every slot with emptyValue; with the two-argument constructor the empty slots are
		// null.
		clear();
	}

	@Override
	public void add(int index, Object element) {
		// Overwrites the slot at index modulo capacity without shifting elements or moving
		// writeIndex.
		elements[index % capacity] = element;
	}

	@Override
	public boolean add(Object object) {
		elements[writeIndex++ % capacity] = object;
		return true;
	}

	@Override
	public boolean addAll(int index, Collection collection) {
		throw new UnsupportedOperationException("addAll(int index, Collection<? extends E> c)");
	}

	@Override
	public boolean addAll(Collection collection) {
		for (Object object : collection) {
			add(object);
		}
		return true;
	}

	@Override
	public void clear() {
		for (int i = 0; i < capacity; i++) {
			elements[i] = emptyValue;
		}
		writeIndex = 0;
	}

	@Override
	public boolean contains(Object object) {
		return indexOf(object) > -1;
	}

	@Override
	public boolean containsAll(Collection collection) {
		for (Object object : collection) {
			if (indexOf(object) == -1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object get(int index) {
		return elements[index % capacity];
	}

	@Override
	public int indexOf(Object item) {
		for (int i = 0; i < capacity; i++) {
			// equals is called on the argument, so a null item throws NullPointerException. The
			// index returned is the physical slot, not the insertion order.
			if (item.equals(elements[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public Iterator iterator() {
		return listIterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		for (int i = capacity - 1; i >= 0; i--) {
			if (object.equals(elements[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public ListIterator listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator listIterator(int i) {
		// The iterator gets a copy, so add, set and remove through it do not reach this list.
		return new CircularListIterator(i, Arrays.copyOfRange(elements, 0, capacity), capacity, writeIndex);
	}

	public static class CircularListIterator implements ListIterator {

		public final Object[] buffer;
		public int cursor;
		public final int capacity;
		public int offset;

		public CircularListIterator(int cursor, Object[] buffer, int capacity, int offset) {
			this.cursor = cursor;
			this.buffer = buffer;
			this.capacity = capacity;
			this.offset = offset;
		}


		@Override
		public void add(Object object) {
			buffer[(offset + ++cursor) % capacity] = object;
		}

		@Override
		public boolean hasNext() {
			// Iteration yields exactly capacity slots, including empty ones.
			return cursor < capacity;
		}

		@Override
		public boolean hasPrevious() {
			return cursor > 0;
		}

		@Override
		public Object next() {
			return buffer[(offset + cursor++) % capacity];
		}

		@Override
		public int nextIndex() {
			return cursor;
		}

		@Override
		public Object previous() {
			return buffer[(offset + --cursor) % capacity];
		}

		@Override
		public int previousIndex() {
			return cursor - 1;
		}

		@Override
		public void remove() {
			buffer[(offset + cursor) % capacity] = null;
		}

		@Override
		public void set(Object object) {
			buffer[(offset + cursor) % capacity] = object;
		}
	}

	@Override
	public boolean remove(Object object) {
		int index = indexOf(object);
		if (index > -1) {
			// Only the first matching slot is cleared.
			elements[index] = emptyValue;
			return true;
		}
		return false;
	}

	@Override
	public Object remove(int i) {
		Object element = get(i);
		elements[i % capacity] = emptyValue;
		return element;
	}

	@Override
	public boolean removeAll(Collection collection) {
		boolean result = true;
		for (Object object : collection) {
			if (!remove(object)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection collection) {
		boolean result = false;
		for (int i = 0; i < capacity; i++) {
			// Reference comparison, so only the exact emptyValue instance counts as empty.
			if (elements[i] != emptyValue && !collection.contains(elements[i])) {
				elements[i] = emptyValue;
				result = true;
			}
		}
		return result;
	}

	@Override
	public Object set(int i, Object object) {
		Object oldValue = get(i);
		add(i, object);
		return oldValue;
	}

	@Override
	public int size() {
		int size = 0;
		for (Object object : elements) {
			// Counts slots that are not empty, so the size never exceeds capacity however many
			// adds happened.
			if (object != emptyValue) {
				size++;
			}
		}
		return size;
	}

	@Override
	public List subList(int fromIndex, int toIndex) {
		// The bounds are reduced modulo capacity and capacity + 1. For example, with capacity 4,
		// subList(1, 4) copies slots 1 to 3 into a fixed-size list.
		return Arrays.asList(Arrays.copyOfRange(elements, fromIndex % capacity, toIndex % (capacity + 1)));
	}

	@Override
	public Object[] toArray() {
		Object[] array = new Object[size()];
		int index = 0;
		for (Object object : elements) {
			if (object != emptyValue) {
				array[index++] = object;
			}
		}
		return array;
	}

	@Override
	public Object[] toArray(Object[] ts) {
		return Arrays.copyOf(ts, ts.length);
	}
}
