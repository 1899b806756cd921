package parsing;

/**
 * Reads JSON from a byte array and reports where each key and value lies in it, without building
 * any objects, so that a caller can overwrite values in place.
 */
public interface StreamParser {

    /**
     * The kind of value a reported span holds, passed with every onKeyValue and onValue call.
     */
    enum ValueType {
        STRING, NUMBER, BOOLEAN, NULL, OBJECT, ARRAY
    }

    /**
     * Parses the JSON value that starts at offset.
     *
     * @throws ParseFailureException on malformed or truncated input, after the spans read so far
     *                               were reported
     */
    void parse(byte[] data, int offset, ParseListener listener) throws ParseFailureException;
}
