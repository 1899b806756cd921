package app.threading

/**
 * The index may be null.
 */
class IndexedTag(override val name: String, val index: Int?) : Tag
