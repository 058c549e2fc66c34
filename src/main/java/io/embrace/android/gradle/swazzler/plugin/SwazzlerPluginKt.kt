@file:JvmName("SwazzlerPluginKt")

package io.embrace.android.gradle.swazzler.plugin

/**
 * Key used to read the Android extension from project properties.
 */
internal const val PROPERTY_KEY_ANDROID = "android"

internal const val EXTENSION_EMBRACE = "embrace"

internal const val EXTENSION_SWAZZLER = "swazzler"

/**
 * Plugin ID whose presence triggers configuration.
 */
internal const val ANDROID_APPLICATION_PLUGIN = "com.android.application"
