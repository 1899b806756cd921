/*
 * Small helpers for decimal formatting and for converting between epoch milliseconds and
 * fractional seconds.
 */
package app.core

import java.util.TimeZone

fun formatDecimal(value: Double, precision: Int = 3) = "%.${precision}f".format(value)

fun nowSeconds() = System.currentTimeMillis().millisToSeconds()
fun timeZoneOffsetSeconds() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
/**
 * The receiver is an epoch time in seconds, and it counts as expired only once now is strictly
 * later.
 */
fun Double.isExpired() = nowSeconds() > this

/**
 * Truncates toward zero; for example, 1.2345 seconds becomes 1234 ms.
 */
fun Double.secondsToMillis(): Long = (this * 1000L).toLong()
fun Long.millisToSeconds(): Double = this * 0.001
