package io.embrace.android.gradle.swazzler.plugin.dependency

import wellenia.BuildConfig

private const val EMBRACE_GROUP = "io.embrace"

/**
 * Coordinates of the Embrace SDK modules the plugin installs; the version defaults to the
 * plugin's own.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {
    /**
     * JvmOverloads gives Java a no-argument constructor that takes the plugin version. For
     * example, Core() gives io.embrace:embrace-android-sdk:<plugin version>.
     */
    class Core @JvmOverloads constructor(version: String = BuildConfig.VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-sdk", version)

    class OkHttp @JvmOverloads constructor(version: String = BuildConfig.VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-okhttp3", version)

    class Volley @JvmOverloads constructor(version: String = BuildConfig.VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-volley", version)

    /**
     * The group:artefact:version notation.
     */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"
}
