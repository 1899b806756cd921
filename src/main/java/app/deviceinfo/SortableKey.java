/*
 * A key made of an int id and a byte array. Comparison, equality and hashing all go through one
 * string: the id's decimal digits followed by the bytes decoded with the platform charset. For
 * example, id 7 with the bytes of "ab" gives "7ab".
 */
package app.deviceinfo;

public class SortableKey implements Comparable {
    public final int id;
    public final byte[] data;

    public SortableKey(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int compareKey(SortableKey other) {
        int result;
        // A null other counts as smaller, so compareTo(null) returns 1 instead of throwing.
        if (other == null) {
            result = 1;
        } else {
            result = toKeyString().compareTo(other.toKeyString());
        }

        return result;
    }

    @Override
    public int compareTo(Object other) {
        return compareKey((SortableKey) other);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof SortableKey) {
            SortableKey other = (SortableKey) obj;
            if (toKeyString().equals(other.toKeyString())) {
                equal = true;
            }
        }

        return equal;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, which keeps hashCode consistent with
        // equals.
        return toKeyString().hashCode();
    }

    public String toKeyString() {
        return String.format("%s%s", id, new String(data));
    }
}
