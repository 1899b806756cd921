package app.core

import app.threading.Tag

interface TagFactory {
    fun createTag(name: String, index: Int?): Tag

    fun createNamedTag(name: String): Tag

    fun createMainTag(): Tag
}
