package app.core

import app.threading.Tag

/**
 * Makes tags by name with an optional index, by name alone, or the main one.
 */
interface LoggerFactory {
    fun createTag(name: String, index: Int?): Tag

    fun createNamedTag(name: String): Tag

    fun createMainTag(): Tag
}
