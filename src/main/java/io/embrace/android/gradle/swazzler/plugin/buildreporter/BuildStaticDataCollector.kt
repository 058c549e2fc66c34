/*
 * Gathers one BuildStaticData snapshot from Gradle, the project's settings, JVM system properties
 * and the environment. collect is the guarded entry that turns any failure into a logged warning
 * and null, while buildStaticData lets the exception through.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.util.UUID
import org.gradle.api.Project
import wellenia.BuildConfig

/**
 * Collects the static build data from the project, its properties and the JVM.
 */
class BuildStaticDataCollector(
    private val project: Project,
    private val context: Context,
    @Suppress("unused") private val android: AppExtension,
    private val systemWrapper: SystemWrapper
) {
    private val logger = Logger.newLogger(BuildStaticDataCollector::class.java)

    /**
     * Returns null, after logging why, when the data can't be collected.
     */
    fun collect(): BuildStaticData? = try {
        buildStaticData()
    } catch (e: Exception) {
        logger.warn("Failed to collect build static data", e)
        null
    }

    /**
     * Each call draws a fresh random UUID, so two calls describe the build under different
     * metadataRequestIds. The task names are joined with spaces, as in "clean assembleRelease".
     * os.name, os.version and os.arch are also joined with spaces, and a missing one becomes
     * empty, so a missing version leaves two spaces in a row. The build counts as ci only when CI
     * is set and not blank; unset, empty or whitespace gives local. Missing Java version
     * properties become empty strings.
     */
    fun buildStaticData(): BuildStaticData = BuildStaticData(
        metadataRequestId = UUID.randomUUID().toString(),
        appId = context.embraceExtension?.appId?.orNull,
        pluginVersion = BuildConfig.VERSION,
        gradleVersion = project.gradle.gradleVersion,
        agpVersion = AgpVersion.CURRENT.version.toString(),
        isBuildCacheEnabled = project.isBuildCacheEnabled(),
        isAgpCacheEnabled = project.isAgpBuildCacheEnabled(),
        isConfigCacheEnabled = project.isConfigurationCacheEnabled(),
        isGradleParallelExecutionEnabled = project.isParallelExecutionEnabled(),
        userGradleCommand = project.gradle.startParameter.taskNames.joinToString(" "),
        jvmArgs = project.getJvmArgs(),
        operatingSystem = listOf("os.name", "os.version", "os.arch")
            .joinToString(" ") { systemWrapper.getProperty(it) ?: "" },
        buildEnvironment = if (systemWrapper.getenv("CI").isNullOrBlank()) "local" else "ci",
        jreVersion = systemWrapper.getProperty("java.runtime.version") ?: "",
        jdkVersion = systemWrapper.getProperty("java.version") ?: ""
    )
}
