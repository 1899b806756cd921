/*
 * Overwrites, in place, the body bytes of values whose keys contain any of the given byte
 * patterns. mask streams the body through DefaultStreamParser. A key-value callback with a
 * matching key records that value's byte range, and a key callback tracks matching keys whose
 * values have not been reported yet. If parsing fails, the earliest open key's value is masked
 * from just after the next colon to the end of the body. Every recorded range is then filled with
 * byte value 48, and the same message object is returned.
 */
package masking;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import app.locale.ByteArrays;
import app.locale.CollectionUtils;
import logging.Logger;
import logging.LoggerFactory;
import parsing.DefaultStreamParser;
import parsing.ParseFailureException;
import parsing.ParseListener;
import parsing.StreamParser;
import app.payload.HttpMessage;

public class ValueMasker {
    public static final Logger LOGGER = LoggerFactory.getLogger(ValueMasker.class);
    /**
     * Start offsets of matched keys seen by onKey but not yet closed by onKeyValue; the list is
     * cleared at the start of each mask call and read after a parse failure.
     */
    public final ArrayList<Integer> masked = new ArrayList<>();

    /**
     * Static bridges that let the anonymous listener reach this instance's list and matcher.
     */
    public static ArrayList getMasked(ValueMasker valueMasker) {
        return valueMasker.masked;
    }

    public static boolean containsAnyKey(ValueMasker valueMasker, int offset, HttpMessage httpMessage, int length, Collection<byte[]> collection) {
        return valueMasker.containsAny(offset, httpMessage, length, collection);
    }

    public HttpMessage mask(final HttpMessage httpMessage, final Collection<byte[]> collection) {
        try {
            this.masked.clear();
            // A null or empty pattern collection, a null message or a null body returns the
            // message unchanged.
            if (!CollectionUtils.isNullOrEmpty(collection) && httpMessage != null && httpMessage.getBody() != null) {
                // Each entry is a Pair of start (inclusive) and end (exclusive), the form
                // Arrays.fill expects.
                final ArrayList ranges = new ArrayList();
                StreamParser parser = new DefaultStreamParser();
                try {
                    parser.parse(httpMessage.getBody(), 0, new ParseListener() {
                        @Override
                        public void onValue(StreamParser.ValueType valueType, byte[] bytes, int offset, int length, int index) {
                        }

                        @Override
                        public void onKeyValue(StreamParser.ValueType valueType, byte[] bytes, int keyOffset, int keyLength, int valueOffset, int valueLength) {
                            if (ValueMasker.containsAnyKey(ValueMasker.this, keyOffset, httpMessage, keyLength, collection)) {
                                // Example: a matched key whose value starts at offset 20 with
                                // length 5 records the range 20 to 25.
                                ranges.add(new Pair(Integer.valueOf(valueOffset), Integer.valueOf(valueOffset + valueLength)));
                                // Integer.valueOf makes remove drop the element equal to
                                // keyOffset, not the element at that index.
                                ValueMasker.getMasked(ValueMasker.this).remove(Integer.valueOf(keyOffset));
                            }
                        }

                        @Override
                        public void onKey(byte[] bytes, int keyOffset, int keyLength) {
                            if (ValueMasker.containsAnyKey(ValueMasker.this, keyOffset, httpMessage, keyLength, collection)) {
                                ValueMasker.getMasked(ValueMasker.this).add(Integer.valueOf(keyOffset));
                            }
                        }
                    });
                } catch (ParseFailureException e) {
                    // parsing stopped early: mask from the last open key up to the end of the body
                    if (!this.masked.isEmpty()) {
                        // Only the earliest open key is used, even if several are open.
                        int keyOffset = this.masked.get(0).intValue();
                        if (keyOffset != -1) {
                            int indexOfRange = ByteArrays.indexOfRange(httpMessage.getBody(), ":".getBytes(), keyOffset, httpMessage.getBody().length);
                            int valueStart;
                            // The value must start inside the body. Example: body length 30 with
                            // the colon at 12 gives the range 13 to 30; a colon in the last byte
                            // adds nothing.
                            if (indexOfRange != -1 && httpMessage.getBody().length > (valueStart = indexOfRange + 1)) {
                                ranges.add(new Pair(Integer.valueOf(valueStart), Integer.valueOf(httpMessage.getBody().length)));
                            }
                        }
                    }
                }
                // If no range was recorded, the body is left untouched.
                if (ranges.isEmpty()) {
                    return httpMessage;
                }
                Iterator it = ranges.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    Arrays.fill(httpMessage.getBody(), ((Integer) pair.first).intValue(), ((Integer) pair.second).intValue(), (byte) 48);
                }
                return httpMessage;
            }
            return httpMessage;
        } catch (Exception e) {
            LOGGER.log('e', "Error while trying to mask field ", e);
            return httpMessage;
        }
    }

    /**
     * Checks each pattern with ByteArrays.indexOfRange over body offsets offset to offset+length
     * and stops at the first hit; an empty collection gives false.
     */
    public final boolean containsAny(int offset, HttpMessage httpMessage, int length, Collection<byte[]> collection) {
        for (byte[] bytes : collection) {
            if (ByteArrays.indexOfRange(httpMessage.getBody(), bytes, offset, offset + length) != -1) {
                return true;
            }
        }
        return false;
    }
}
