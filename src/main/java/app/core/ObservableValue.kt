/*
 * Holds one value and pushes each change to registered callbacks. Subclasses change the value
 * through setValue, which stores it first and then notifies. observe returns a Subscription whose
 * dispose removes only that callback.
 */
package app.core

abstract class ObservableValue(initialValue: Any?) {
    private var currentValue: Any? = initialValue
    /**
     * The LinkedHashSet notifies callbacks in registration order and ignores a second add of the
     * same lambda instance.
     */
    private val observers = LinkedHashSet<(Any?) -> Unit>()

    private fun notifyObserver(observer: (Any?) -> Unit, value: Any?) {
        observer.invoke(value)
    }

    // Iterates over a copy so observers may unsubscribe while being notified.
    private fun notifyObservers(value: Any?) {
        val copy = observers.toList()
        copy.forEach { notifyObserver(it, value) }
    }

    /**
     * Because this getter is open, an override changes what observe hands a new observer first.
     */
    open val value: Any? get() = currentValue

    fun observe(observer: (Any?) -> Unit): Subscription {
        observers.add(observer)
        // A new observer immediately receives the current value, even if it was already
        // registered.
        notifyObserver(observer, value)

        return object : Subscription {
            override fun dispose() {
                removeObserver(observer)
            }
        }
    }

    fun removeObserver(observer: (Any?) -> Unit) {
        observers.remove(observer)
    }

    protected open fun setValue(newValue: Any?) {
        currentValue = newValue
        notifyObservers(newValue)
    }
}
