package app.logging

/**
 * Declared from least to most severe, so ordinal and compareTo follow severity.
 */
enum class LogLevel {
    Verbose,
    Debug,
    Info,
    Warning,
    Error
}
