package io.embrace.android.gradle.swazzler.util

/**
 * The current time in milliseconds since the epoch.
 */
interface Clock {
    /**
     * Callers take a Clock rather than reading the system time, so another one can replace
     * SystemClock.
     */
    fun now(): Long
}
