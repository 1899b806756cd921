package app.threading

/**
 * Names a thread, or a numbered slot on one, for the work and logs bound to it.
 */
interface Tag {
    /**
     * Also the name of the thread a ThreadTag starts.
     */
    val name: String
}
