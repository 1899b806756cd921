/*
 * Writes messages to Android logcat under one fixed tag and maps each LogLevel to the matching Log
 * priority. Throwables are first rendered to text and then go through the same string path.
 */
package app.core

import android.os.Looper
import android.util.Log
import app.logging.LogLevel
import java.io.PrintWriter
import java.io.StringWriter

internal class LogcatLogger(private val tag: String) : Logger {
    /**
     * Threads without a Looper get null from myLooper, so they report false here.
     */
    override val isOnMainThread get() = Looper.getMainLooper() == Looper.myLooper()

    override fun log(logLevel: LogLevel, message: String) {
        Log.println(logLevel.priority, tag, message)
    }

    // Logs the full stack trace of the throwable as a single message.
    override fun log(logLevel: LogLevel, throwable: Throwable) {
        log(logLevel, StringWriter().apply { throwable.printStackTrace(PrintWriter(this)) }.toString())
    }

    /**
     * Because this when is used as an expression, it must cover every LogLevel, so adding a level
     * forces a mapping here.
     */
    private val LogLevel.priority get() = when(this) {
        LogLevel.Verbose -> Log.VERBOSE
        LogLevel.Debug -> Log.DEBUG
        LogLevel.Info -> Log.INFO
        LogLevel.Warning -> Log.WARN
        LogLevel.Error -> Log.ERROR
    }
}
