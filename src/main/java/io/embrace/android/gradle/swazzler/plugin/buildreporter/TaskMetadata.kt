package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * One finished task of the plugin's, or a swazzle transform task: its name or key, its variant,
 * its times in milliseconds since the epoch and its result.
 */
data class TaskMetadata(
    val key: String,
    val variant: String,
    val startTime: Long,
    val endTime: Long,
    val result: TaskMetadataResult
)
