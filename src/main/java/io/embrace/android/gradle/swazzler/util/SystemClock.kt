/*
 * Supplies Clock with the JVM's wall-clock time in epoch milliseconds.
 */
package io.embrace.android.gradle.swazzler.util

class SystemClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
}
