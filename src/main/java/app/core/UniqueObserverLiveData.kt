/*
 * Each caller's observer is wrapped, and the wrapper is what gets registered with the base
 * LiveData. setValue marks every wrapper pending before delegating, and a wrapper forwards a value
 * only while it is pending. This suppresses the replay of the current value that LiveData gives a
 * newly active observer. removeObserver accepts either the wrapper or the original observer.
 */
package app.core

import androidx.collection.ArraySet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

// Each observer is registered at most once and only receives values set after it subscribed.
open class UniqueObserverLiveData : MutableLiveData<Any?>() {
    private val wrappers: MutableSet<ObserverWrapper> = ArraySet()

    override fun observe(owner: LifecycleOwner, observer: Observer<in Any?>) {
        // The check is by identity, so registering the same observer again is ignored, even under
        // a different owner.
        if (wrappers.find { it.observer === observer } != null) return

        val wrapper = ObserverWrapper(observer)
        wrappers.add(wrapper)

        super.observe(owner, wrapper)
    }

    override fun observeForever(observer: Observer<in Any?>) {
        if (wrappers.find { it.observer === observer } != null) return

        val wrapper = ObserverWrapper(observer)
        wrappers.add(wrapper)

        super.observeForever(wrapper)
    }

    override fun removeObserver(observer: Observer<in Any?>) {
        // LiveData's own removal paths, such as removeObservers(owner), pass the registered
        // wrapper, which is matched directly here.
        if (observer is ObserverWrapper && wrappers.remove(observer)) {
            super.removeObserver(observer)
            return
        }

        val iterator = wrappers.iterator()
        while (iterator.hasNext()) {
            val wrapper = iterator.next()
            if (wrapper.observer == observer) {
                iterator.remove()
                super.removeObserver(wrapper)
                break
            }
        }
    }

    override fun setValue(value: Any?) {
        // For example, an observer attached after 5 was set sees nothing until setValue(6), which
        // marks it pending and then delivers 6. postValue also ends in this method.
        wrappers.forEach { it.markPending() }

        super.setValue(value)
    }

    private class ObserverWrapper(val observer: Observer<in Any?>) : Observer<Any?> {
        private var pending = false

        override fun onChanged(value: Any?) {
            // Clearing pending before forwarding means a repeated dispatch of the same value, such
            // as on reactivation, is not forwarded again.
            if (pending) {
                pending = false
                observer.onChanged(value)
            }
        }

        fun markPending() {
            pending = true
        }
    }
}
