/*
 * Maps the result of a Gradle tooling FinishEvent to a status string and, for a failure, its
 * messages.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.SkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * How a task ended: SUCCESS, UP_TO_DATE, FROM_CACHE, SKIPPED or FAILED, with the failure
 * messages of a failed one.
 */
data class TaskMetadataResult(
    val status: String,
    val failures: List<String> = emptyList()
) {
    companion object {
        /**
         * For a failure, each message is kept, else its description, else an empty string. Any
         * result type not matched here counts as SUCCESS.
         */
        fun build(event: FinishEvent): TaskMetadataResult = when (val result = event.result) {
            is FailureResult -> TaskMetadataResult("FAILED", result.failures.map { it.message ?: it.description ?: "" })
            is SkippedResult -> TaskMetadataResult("SKIPPED")
            is TaskSuccessResult -> TaskMetadataResult(
                when {
                    // FROM_CACHE is tested first, so a task that is both from cache and up to date
                    // reports FROM_CACHE.
                    result.isFromCache -> "FROM_CACHE"
                    result.isUpToDate -> "UP_TO_DATE"
                    else -> "SUCCESS"
                }
            )
            else -> TaskMetadataResult("SUCCESS")
        }
    }
}
