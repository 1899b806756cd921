/*
 * Answers each LoggerFactory request with a newly built tag: an IndexedTag for a name with an
 * optional index, a ThreadTag for a bare name, or a ThreadTag bound to the main Looper.
 */
package app.core

import android.os.Looper
import app.threading.IndexedTag
import app.threading.Tag
import app.threading.ThreadTag

internal class DefaultLoggerFactory : LoggerFactory {
    override fun createTag(name: String, index: Int?): Tag {
        return IndexedTag(name, index)
    }

    override fun createNamedTag(name: String): Tag {
        return ThreadTag(name)
    }

    override fun createMainTag(): Tag {
        return ThreadTag(Looper.getMainLooper(), "main")
    }
}
