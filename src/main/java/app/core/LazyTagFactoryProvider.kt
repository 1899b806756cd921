package app.core

class LazyTagFactoryProvider : Provider<TagFactory> {
    /**
     * The factory is built on first read and reused for every later read.
     */
    override val value: TagFactory by lazy {
        DefaultTagFactory()
    }
}
