package app.locale;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;

abstract public class UrlUtils {
    public static final Logger LOG = LoggerFactory.getLogger(UrlUtils.class);
    public static final byte[] AMPERSAND = new byte[]{'&'};
    public static final String UTF8 = Charset.forName("UTF-8").displayName();

    /**
     * Join two url parts and add '/' between them
     */
    public static String joinPath(String basePath, String subPath) {
        // A null base always yields null; a null sub-path yields the base unchanged.
        String ret = null;
        if (basePath != null && subPath != null) {
            ret = basePath + "/" + subPath;
        } else if (basePath != null) {
            ret = basePath;
        }

        return ret;
    }

    /**
     * Is value a valid url
     *
     * @param url - the url to test
     * @return is valid url
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * This will slice the key value between the start position to the ampersand - &.
     * @param request - the request in a raw format (byte array)
     * @param startPos - the start slice position
     * @return the sliced byte array
     */
    public static byte[] sliceToAmpersand(byte[] request, int startPos) {
        // startPos points at the byte just before the value, for example '='. No byte after it
        // counts as no value.
        if (request == null || request.length <= startPos + 1) {
            // nothing to do here.
            return new byte[0];
        }

        // The search starts at startPos itself, so if that byte is '&' the result is empty.
        int endPos = ByteArrays.indexOfFrom(request, AMPERSAND, startPos);

        // the wanted key;Value is the last one, - Just grab the rest of the url.
        if (endPos == -1) {
            endPos = request.length;
        }

        // The slice skips the byte at startPos. For example, with "a=bc&d" and startPos 1, bytes 2
        // to 3 give "bc".
        return endPos > startPos ? Arrays.copyOfRange(request, startPos + 1, endPos) : new byte[0];
    }

    /**
     * Extracts the value that follows the given key in a raw request, up to the next ampersand.
     *
     * @param request - request represented in raw byte array.
     * @param key - the key in the byte array in the format of key=value
     * @param valueSize - the maximal length of the returned value
     * @return the value associate with the key
     */
    public static byte[] extractValue(byte[] request, byte[] key, int valueSize) {
        // The key should include the separator, for example "id=". The first occurrence wins, even
        // inside another key's value.
        int keyStartPosition = ByteArrays.indexOf(request, key);
        int endPos = keyStartPosition + key.length;
        // A key found at the very end of the request means there is no value, so an empty array is
        // returned.
        if (keyStartPosition < 0 || endPos >= request.length) {
            return new byte[0];
        }

        // endPos - 1 is passed because sliceToAmpersand skips the byte at its start position.
        byte[] value = sliceToAmpersand(request, endPos - 1);
        if (value.length > 0 && value.length > valueSize) {
            // crop but copy
            value = Arrays.copyOfRange(value, 0, valueSize);
        }

        return value;
    }

    public static Map<String, String> parseQuery(String url) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        if (TextUtils.isEmpty(url)) {
            return query_pairs;
        }
        int queryStringIndex = url.indexOf('?');
        // If the url has no '?' or starts with one, the whole string is parsed as the query.
        if (queryStringIndex > 0) {
            url = url.substring(queryStringIndex + 1);
        }
        if (!url.contains("=")) {
            return query_pairs;
        }
        String[] pairs = url.split("&");

        for (String pair : pairs) {
            // Pairs with an empty side or with more than one '=' are skipped, so "a=b=c" is
            // dropped.
            String[] keyValue = pair.split("=");
            try {
                if (keyValue.length != 2 || TextUtils.isEmpty(keyValue[0]) || TextUtils.isEmpty(keyValue[1]))
                    continue;
                keyValue[0] = keyValue[0].replace("&", "");
                keyValue[1] = keyValue[1].replace("&", "");
                if (TextUtils.isEmpty(keyValue[0]) || TextUtils.isEmpty(keyValue[1])) {
                    continue;
                }
                // When a key repeats, the later value replaces the earlier one, but the key keeps
                // its first insertion position.
                query_pairs.put(URLDecoder.decode(keyValue[0], UTF8), URLDecoder.decode(keyValue[1], UTF8));
            } catch (Exception e) {
                // A pair that fails to decode, for example because of a bad percent escape, is
                // logged and skipped.
                LOG.logException('e', "failed to parse pair=%s", e, pair);
            }
        }
        return query_pairs;
    }

}
