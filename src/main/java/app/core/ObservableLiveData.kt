/*
 * Bridges an ObservableValue into LiveData and holds a subscription only while the LiveData is
 * active.
 */
package app.core

import androidx.lifecycle.LiveData

internal class ObservableLiveData(private val source: ObservableValue) : LiveData<Any?>() {
    private var subscription: Subscription? = null

    override fun onActive() {
        // postValue hands delivery to the main thread, so the source may emit from any thread.
        // Subscribing also posts the current value right away.
        subscription = source.observe { postValue(it) }
    }

    override fun onInactive() {
        subscription?.dispose()
        subscription = null
    }
}
