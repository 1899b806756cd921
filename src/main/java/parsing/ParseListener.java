package parsing;

/**
 * The spans a StreamParser reports. A string's span leaves out its quotes; an object's or array's
 * span covers its brackets.
 */
public interface ParseListener {

    /** An object member's key was read; its value follows. */
    void onKey(byte[] data, int keyOffset, int keyLength);

    /** An object member's value ended. */
    void onKeyValue(StreamParser.ValueType type, byte[] data, int keyOffset, int keyLength, int valueOffset, int valueLength);

    /** An array item ended; index counts the items of its array from 0. */
    void onValue(StreamParser.ValueType type, byte[] data, int offset, int length, int index);
}
