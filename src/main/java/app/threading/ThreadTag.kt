package app.threading

import android.os.HandlerThread
import android.os.Looper

class ThreadTag private constructor(override val name: String, given: Looper?) : Tag {
    constructor(looper: Looper, name: String) : this(name, looper)

    /**
     * With no looper given, a HandlerThread is started on first use. Kotlin's lazy is
     * synchronized, so concurrent first uses start only one.
     */
    constructor(name: String) : this(name, null)

    /**
     * The looper given at construction, or that of a thread of this name started on first use.
     */
    val looper: Looper by lazy { given ?: HandlerThread(name).apply { start() }.looper }
}
