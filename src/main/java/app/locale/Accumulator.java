/*
 * Merges one item into a running value; CollectionUtils.fold calls it per item.
 */
package app.locale;

public interface Accumulator {
     Object combine(Object initial, Object item);
}
