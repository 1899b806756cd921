/*
 * Creates one DefaultLoggerFactory on first access and returns that same instance afterwards.
 */
package app.core

class LazyFactoryProvider : Provider<LoggerFactory> {
    override val value: LoggerFactory by lazy {
        DefaultLoggerFactory()
    }
}
