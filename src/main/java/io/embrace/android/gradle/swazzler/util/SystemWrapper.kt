package io.embrace.android.gradle.swazzler.util

/**
 * Reads the JVM's system properties and the environment, so that what is collected from them can
 * be tested.
 */
open class SystemWrapper {
    /**
     * Open so a test can return fixed values. Both methods return null for an unset key.
     */
    open fun getProperty(key: String): String? = System.getProperty(key)

    open fun getenv(key: String): String? = System.getenv(key)
}
