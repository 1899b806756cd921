/*
 * Predicate that decides whether filterNonNull keeps a non-null item.
 */
package app.locale;

public interface Filter<T> {
    boolean apply(T item);
}
