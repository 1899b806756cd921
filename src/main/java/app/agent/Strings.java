package app.agent;

/**
 * Helper that starts a StringBuilder from one string.
 */
public abstract class Strings {
    public static StringBuilder builder(String string) {
        StringBuilder sb = new StringBuilder();
        return sb.append(string);
    }
}
