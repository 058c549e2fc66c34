package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Collects what happens in a build, for the build telemetry.
 */
interface BuildReporter {
    /**
     * Called for each of the plugin's tasks as it is configured.
     */
    fun configureTask(task: Task)

    fun onException(exception: Exception)

    fun onWarning(warning: String)

    fun setBuildStaticData(staticData: BuildStaticData)

    fun reportStaticData()

    /**
     * The id must be the one sent in the static data, so the two reports match.
     */
    fun reportDynamicData(metadataRequestId: String)
}
