package app.config;

/**
 * A dotted version such as "14" or "8.1.0", ordered part by part (a missing part counts as 0).
 */
public final class VersionNumber implements Comparable<VersionNumber> {

    private final int[] parts;

    /**
     * @throws NumberFormatException when the text is not dotted digits
     */
    public VersionNumber(String text) {
        // Limit -1 keeps empty trailing parts, so "8." and "8..1" fail the digit check instead of
        // reading as 8. Empty text fails too.
        String[] split = text.trim().split("\\.", -1);
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            if (!split[i].matches("\\d+")) {
                throw new NumberFormatException("Not a version: " + text);
            }
            // A part too large for an int also throws NumberFormatException, from parseInt.
            parts[i] = Integer.parseInt(split[i]);
        }
    }

    /** The form sent in JSON: an Integer for "14", a Double for "2.1", the dotted text beyond. */
    public Object toValue() {
        if (parts.length == 1) {
            return parts[0];
        }
        // Example: "14" gives 14, "8.1.0" gives "8.1.0", and parts 2 and 10 give the Double 2.1.
        return parts.length == 2 ? (Object) Double.valueOf(parts[0] + "." + parts[1]) : toString();
    }

    @Override
    public int compareTo(VersionNumber other) {
        // The shorter version is padded with zeros, so "8" equals "8.0.0", and "8.9" is below
        // "8.10" because 9 < 10.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int part : parts) {
            text.append(text.length() > 0 ? "." : "").append(part);
        }
        return text.toString();
    }
}
