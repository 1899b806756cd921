/*
 * Declares one method for pushing a value under a string key.
 */
package app.agent;

public interface KeyValueSink {

    public void put(String key, Object value);
}
