/*
 * Reads the Gradle project properties that configure the plugin, each behind a key constant and a
 * Project extension. Most boolean flags turn on only for the exact string "true". The ASM
 * transform flag and the AGP build cache flag instead default on and switch off for "false". An
 * unrecognised instrumentation scope fails with the allowed values listed. Two settings come from
 * Gradle's start parameter rather than project properties.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project

internal const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
/**
 * Returns the raw string, or null when unset; the value is not validated here.
 */
internal fun Project.getLogLevel() = properties[EMBRACE_LOG_LEVEL] as String?

internal const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
/**
 * Unset or blank gives true, and "false" in any letter case gives false. Any other value, such as
 * "no", still gives true.
 */
internal fun Project.getUseAsmTransformApi(): Boolean {
    val useAsmTransformApi = properties[EMBRACE_USE_ASM_TRANSFORM_API] as String?
    if (!useAsmTransformApi.isNullOrBlank()) {
        return !useAsmTransformApi.equals("false", true)
    }
    return true
}

internal const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
/**
 * Returns null when unset or blank, leaving the default to the caller. Matching ignores case, so
 * "all" maps to ALL; any other unknown name is rethrown as a RuntimeException.
 */
internal fun Project.getInstrumentationScope(): InstrumentationScope? {
    val instrumentationScopeString = properties[EMBRACE_INSTRUMENTATION_SCOPE] as String?
    return if (!instrumentationScopeString.isNullOrBlank()) {
        try {
            InstrumentationScope.valueOf(instrumentationScopeString.uppercase())
        } catch (illegalArgumentException: IllegalArgumentException) {
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in gradle.properties file is one " +
                    "of the allowed values from ${InstrumentationScope.values().joinToString()}",
                illegalArgumentException
            )
        }
    } else {
        null
    }
}

internal const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
/**
 * Only the exact lowercase "true" enables this; "TRUE" or an unset key leaves it off.
 */
internal fun Project.isTestCheckpointsEnabled() = (properties[EMBRACE_TEST_CHECKPOINTS] as String?) == "true"

internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
internal fun Project.isCollectBuildDataDisabled() =
    (properties[EMBRACE_DISABLE_COLLECT_BUILD_DATA] as String?) == "true"

internal const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
/**
 * Read from Gradle's start parameter, not from the android.enableBuildCache property declared
 * above.
 */
internal fun Project.isBuildCacheEnabled() = gradle.startParameter.isBuildCacheEnabled

/**
 * An unset key counts as enabled; only the exact string "false" disables it.
 */
internal fun Project.isAgpBuildCacheEnabled() = (properties[ANDROID_BUILD_CACHE] as String?) != "false"

internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
internal fun Project.isConfigurationCacheEnabled() = (properties[GRADLE_CONFIGURATION_CACHE] as String?) == "true"

internal fun Project.isParallelExecutionEnabled() = gradle.startParameter.isParallelProjectExecutionEnabled

internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
/**
 * Yields an empty string rather than null when unset.
 */
internal fun Project.getJvmArgs() = (properties[GRADLE_JVM_ARGS] as String?) ?: ""

internal const val EMBRACE_BASE_URL = "embrace.baseUrl"
/**
 * Returned unchanged or null; no scheme is added here, unlike Context.getBaseUrl.
 */
internal fun Project.getBaseUrl(): String? = properties[EMBRACE_BASE_URL] as String?

internal const val EMBRACE_COLLECT_EXTRA_DEBUG_INFO = "embrace.collectExtraDebugInfo"
internal fun Project.isCollectEmbraceDebugInfoEnabled() =
    (properties[EMBRACE_COLLECT_EXTRA_DEBUG_INFO] as String?) == "true"
