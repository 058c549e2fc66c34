package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * What is known of a build when it is configured. The dynamic data sent at its end names the
 * same metadataRequestId.
 */
data class BuildStaticData(
    val metadataRequestId: String,
    val appId: String?,
    val pluginVersion: String,
    val gradleVersion: String,
    val agpVersion: String,
    val isBuildCacheEnabled: Boolean,
    val isAgpCacheEnabled: Boolean,
    val isConfigCacheEnabled: Boolean,
    val isGradleParallelExecutionEnabled: Boolean,
    val userGradleCommand: String,
    val jvmArgs: String,
    val operatingSystem: String,
    val buildEnvironment: String,
    val jreVersion: String,
    val jdkVersion: String
)
