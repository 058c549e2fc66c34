/*
 * Accumulates the events of one build behind synchronized recorders, for BuildDataSender to turn
 * into JSON at the build's end. Every recorder goes through record, so a disabled instance keeps
 * its nulls, false and empty lists.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * What a build did, as sent at its end. When build data collection is disabled, nothing is
 * recorded.
 */
class BuildCheckpoints(
    @Transient private val isDisabled: Boolean,
    val isTest: Boolean
) {
    var metadataRequestId: String? = null
        private set
    var firstTaskStartedTime: Long? = null
        private set
    var buildFinishedTime: Long? = null
        private set
    var hasTaskFailed = false
        private set
    val tasks = mutableListOf<TaskMetadata>()
    val exceptions = mutableListOf<String>()
    val warnings = mutableListOf<String>()

    /**
     * Each recorder is synchronized on the instance, so concurrent callers can't interleave their
     * changes to the plain lists and fields.
     */
    @Synchronized
    fun onFirstTaskStartedExecution(time: Long) = record { firstTaskStartedTime = time }

    @Synchronized
    fun onTaskEvent(taskMetadata: TaskMetadata) = record { tasks.add(taskMetadata) }

    @Synchronized
    fun onTaskFailed() = record { hasTaskFailed = true }

    @Synchronized
    fun onException(exception: Exception) = record { exceptions.add(exception.toString()) }

    @Synchronized
    fun onWarning(warning: String) = record { warnings.add(warning) }

    @Synchronized
    fun onBuildFinished(time: Long) = record { buildFinishedTime = time }

    @Synchronized
    fun onMetadataRequestId(metadataRequestId: String) = record { this.metadataRequestId = metadataRequestId }

    private inline fun record(action: () -> Unit) {
        if (!isDisabled) {
            action()
        }
    }
}
