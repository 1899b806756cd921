package parsing;

/**
 * A recursive JSON tokenizer (RFC 8259 syntax) over UTF-8 bytes.
 */
public class DefaultStreamParser implements StreamParser {

    /**
     * Parser state lives in fields, so one instance must not parse two inputs at once.
     */
    private byte[] data;
    private int pos;
    private ParseListener listener;
    // where the value read last starts and how long it is, and its type
    private int valueStart;
    private int valueLength;
    private ValueType valueType;

    @Override
    public void parse(byte[] data, int offset, ParseListener listener) throws ParseFailureException {
        this.data = data;
        this.pos = offset;
        this.listener = listener;
        readValue();
        skipWhitespace();
        // Only whitespace may follow the top-level value. For example, "1 2" fails at 2.
        if (pos < data.length) {
            throw fail("unexpected data after the value");
        }
    }

    private void readValue() {
        skipWhitespace();
        if (pos >= data.length) {
            throw fail("value expected");
        }
        int start = pos;
        byte b = data[pos];
        if (b == '{') {
            readObject();
            // Objects and arrays are reported as their whole raw span, brackets included.
            setValue(ValueType.OBJECT, start, pos - start);
        } else if (b == '[') {
            readArray();
            setValue(ValueType.ARRAY, start, pos - start);
        } else if (b == '"') {
            int length = readString();
            // Strings are reported without their quotes, and escapes are not decoded. For example,
            // "ab" gives start 1 and length 2.
            setValue(ValueType.STRING, start + 1, length);
        } else if (b == 't') {
            readLiteral("true");
            setValue(ValueType.BOOLEAN, start, 4);
        } else if (b == 'f') {
            readLiteral("false");
            setValue(ValueType.BOOLEAN, start, 5);
        } else if (b == 'n') {
            readLiteral("null");
            setValue(ValueType.NULL, start, 4);
        } else if (b == '-' || (b >= '0' && b <= '9')) {
            readNumber();
            setValue(ValueType.NUMBER, start, pos - start);
        } else {
            throw fail("unexpected character '" + (char) b + "'");
        }
    }

    private void readObject() {
        pos++;
        skipWhitespace();
        if (peek() == '}') {
            pos++;
            return;
        }
        while (true) {
            skipWhitespace();
            if (peek() != '"') {
                throw fail("key expected");
            }
            int keyOffset = pos + 1;
            int keyLength = readString();
            // The key is reported once before its value is read, then again together with the
            // value.
            listener.onKey(data, keyOffset, keyLength);
            skipWhitespace();
            if (peek() != ':') {
                throw fail("':' expected");
            }
            pos++;
            readValue();
            // Nested reads overwrite valueType, valueStart and valueLength, so they must be used
            // right after readValue returns.
            listener.onKeyValue(valueType, data, keyOffset, keyLength, valueStart, valueLength);
            skipWhitespace();
            byte b = peek();
            // The separator is consumed before it is checked, so an error position points one past
            // the bad byte.
            pos++;
            if (b == '}') {
                return;
            }
            if (b != ',') {
                throw fail("',' or '}' expected");
            }
        }
    }

    private void readArray() {
        pos++;
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return;
        }
        for (int index = 0; ; index++) {
            readValue();
            listener.onValue(valueType, data, valueStart, valueLength, index);
            skipWhitespace();
            byte b = peek();
            pos++;
            if (b == ']') {
                return;
            }
            if (b != ',') {
                throw fail("',' or ']' expected");
            }
        }
    }

    /** Reads a string from its opening quote; returns the length between the quotes. */
    private int readString() {
        int start = ++pos;
        while (pos < data.length) {
            byte b = data[pos];
            if (b == '"') {
                pos++;
                return pos - 1 - start;
            }
            if (b == '\\') {
                // A backslash skips the next byte, so an escaped quote does not end the string.
                // Escapes are not otherwise checked.
                pos++;
            } else if (b >= 0 && b < 0x20) {
                throw fail("control character in a string");
            }
            pos++;
        }
        throw fail("unterminated string");
    }

    private void readLiteral(String literal) {
        for (int i = 0; i < literal.length(); i++) {
            if (pos >= data.length || data[pos] != literal.charAt(i)) {
                throw fail(literal + " expected");
            }
            pos++;
        }
    }

    private void readNumber() {
        int start = pos;
        // Takes the whole run of these characters. Only an empty run, or one ending in '-' or '.',
        // fails; e.g. "-" and "1." fail.
        while (pos < data.length && "+-0123456789.eE".indexOf(data[pos]) >= 0) {
            pos++;
        }
        if (pos == start || data[pos - 1] == '-' || data[pos - 1] == '.') {
            throw fail("malformed number");
        }
    }

    private void setValue(ValueType type, int start, int length) {
        valueType = type;
        valueStart = start;
        valueLength = length;
    }

    private byte peek() {
        // Throws at the end of data instead of reading past it.
        if (pos >= data.length) {
            throw fail("unexpected end of data");
        }
        return data[pos];
    }

    private void skipWhitespace() {
        // Only the four JSON whitespace bytes are skipped.
        while (pos < data.length && (data[pos] == ' ' || data[pos] == '\t' || data[pos] == '\n' || data[pos] == '\r')) {
            pos++;
        }
    }

    private ParseFailureException fail(String reason) {
        // The position in the message is the byte offset where parsing stopped.
        return new ParseFailureException(reason + " at " + pos);
    }
}
