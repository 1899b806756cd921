/*
 * Wraps an ObservableValue in a LiveData that subscribes only while it has active observers.
 */
package app.core

import androidx.lifecycle.LiveData

fun ObservableValue.asLiveData(): LiveData<Any?> = ObservableLiveData(this)
