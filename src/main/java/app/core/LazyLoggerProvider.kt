/*
 * Builds a LogcatLogger for the given tag on first read, then reuses it.
 */
package app.core

class LazyLoggerProvider(tag: String) : Provider<Logger> {
    override val value: Logger by lazy {
        LogcatLogger(tag)
    }
}
