package app.core

import app.logging.LogLevel

/**
 * Logs at a level, either a message or a throwable.
 */
interface Logger {
    val isOnMainThread: Boolean

    fun log(logLevel: LogLevel, message: String)

    fun log(logLevel: LogLevel, throwable: Throwable)
}
