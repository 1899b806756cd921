/*
 * Maps one item to another; mapNonNull drops null or failed results.
 */
package app.locale;

public interface Transformer<F, T> {
    T apply(F item);
}
