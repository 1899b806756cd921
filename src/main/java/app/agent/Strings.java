/*
 * Returns a new StringBuilder already holding the given string.
 */
package app.agent;

public abstract class Strings {
    public static StringBuilder builder(String string) {
        return new StringBuilder().append(string);
    }
}
