package io.embrace.android.gradle.swazzler.util

import com.android.build.api.AndroidPluginVersion

/**
 * Versions of the Android Gradle Plugin that the plugin's behaviour depends on, and the one that
 * is loaded.
 */
sealed class AgpVersion(val version: AndroidPluginVersion) {

    /**
     * The version of the Android Gradle Plugin this build has loaded.
     */
    object CURRENT : AgpVersion(parseAgpVersion(loadedAgpVersion()))

    object AGP_4_2_2 : AgpVersion(AndroidPluginVersion(4, 2, 2))

    object AGP_7_2_0 : AgpVersion(AndroidPluginVersion(7, 2, 0))

    companion object {
        @JvmStatic
        fun isAtLeast(other: AgpVersion): Boolean = CURRENT.version >= other.version
    }
}

/**
 * Read by reflection: the constant would otherwise be inlined with the value this plugin was
 * compiled against.
 */
private fun loadedAgpVersion(): String =
    Class.forName("com.android.Version").getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String

/**
 * Parses versions such as 7.1.3, 7.2.0-alpha07, 7.2.0-beta02, 7.2.0-rc01 or 7.3.0-dev.
 */
internal fun parseAgpVersion(text: String): AndroidPluginVersion {
    // limit 2 keeps any text after the first '-' whole, so 7.2.0-beta02 gives release 7.2.0 and
    // preview beta02.
    val (release, preview) = text.split('-', limit = 2).let { it[0] to it.getOrNull(1) }
    val numbers = release.split('.').map { it.toInt() }
    // Missing parts count as 0, so 7.3 reads as 7.3.0. A part that is not a number throws.
    val version = AndroidPluginVersion(numbers[0], numbers.getOrElse(1) { 0 }, numbers.getOrElse(2) { 0 })
    // Only the digits count: beta02 gives 2, and a preview without digits gives 0.
    val previewNumber = preview?.filter { it.isDigit() }?.toIntOrNull() ?: 0
    return when {
        preview == null -> version
        preview.startsWith("alpha") -> version.alpha(previewNumber)
        preview.startsWith("beta") -> version.beta(previewNumber)
        preview.startsWith("rc") -> version.rc(previewNumber)
        else -> version.dev()
    }
}
