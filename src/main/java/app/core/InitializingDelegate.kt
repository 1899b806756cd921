/*
 * Property delegate that fills its value from the initializer on first read and lets callers
 * overwrite it; writing the marker back makes the next read run the initializer again.
 */
package app.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Runs the initializer whenever the stored value equals the uninitialized marker.
class InitializingDelegate(
        private val uninitialized: Any?,
        private val initializer: () -> Any?) : ReadWriteProperty<Any, Any?> {
    private var value: Any? = uninitialized

    override fun getValue(thisRef: Any, property: KProperty<*>): Any? {
        // An initializer that returns a value equal to the marker leaves the property
        // uninitialized, so it runs again on every read.
        if (value == uninitialized) {
            value = initializer()
        }

        return value
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Any?) {
        this.value = value
    }
}
