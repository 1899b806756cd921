package app.core

/**
 * A handle whose dispose ends the subscription it stands for.
 */
interface Subscription {
    fun dispose()
}
