package app.core

/**
 * Supplies a value of T. Whether each read gives a new one is up to the implementation.
 */
interface Provider<T> {
    val value: T
}
