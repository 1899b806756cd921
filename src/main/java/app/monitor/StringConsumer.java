/*
 * Callback that receives one string value.
 */
package app.monitor;

public interface StringConsumer {

    void accept(String value);
}
