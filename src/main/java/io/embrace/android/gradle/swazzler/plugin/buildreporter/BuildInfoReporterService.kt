/*
 * Gradle build service that watches task completion events during a build, records checkpoints
 * such as the first task time, whether any task failed, and timings of Embrace and bytecode
 * transform tasks, then sends them through buildDataSender when the service is closed. Each event
 * passes through onFinish, which updates the first-task time and failure flag and turns matching
 * events into TaskMetadata for buildCheckpoints. buildServiceProvider and buildDataSender are
 * lateinit, so they must be assigned before configureTask or any report call. When build data
 * collection is disabled, onFinish and close return early.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.api.tasks.Internal
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterService.Params>,
    AutoCloseable,
    OperationCompletionListener,
    BuildReporter {

    /**
     * Task names are matched by substring, and the first entry in this list order that matches
     * wins.
     */
    @VisibleForTesting
    val embraceTasks = listOf(
        "injectEmbraceResources",
        "deobfuscationArtifactUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor"
    )

    /**
     * Lazy, so parameters are read only on first use, and the protected open initializers can be
     * replaced by subclasses.
     */
    private val buildCheckpoints: BuildCheckpoints by lazy { initializeBuildCheckpoints() }
    private val clock: Clock by lazy { initializeClock() }

    /**
     * Set only once, from the clock at the first finish event seen, not from the task's own start
     * time.
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    /**
     * Latches to true after the first failed or non-successful result and is never reset.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed = false

    @Internal
    lateinit var buildServiceProvider: Provider<BuildInfoReporterService>
    /**
     * Stays null until setBuildStaticData is called; close then reports an empty request id.
     */
    private var buildStaticData: BuildStaticData? = null
    lateinit var buildDataSender: BuildDataSender

    /**
     * The finish time is recorded before reportDynamicData, so it is included in the data that is
     * sent.
     */
    override fun close() {
        if (parameters.getIsCollectBuildDataDisabled().get()) return
        buildCheckpoints.onBuildFinished(clock.now())
        reportDynamicData(buildStaticData?.metadataRequestId ?: "")
    }

    /**
     * A null event is ignored.
     */
    override fun onFinish(event: FinishEvent?) {
        if (parameters.getIsCollectBuildDataDisabled().get()) return
        event?.let {
            determineFirstTaskExecution(it)
            determineIfFailure(it)
            buildEmbraceTaskMetadata(event)?.run {
                buildCheckpoints.onTaskEvent(this)
            }
        }
    }

    override fun configureTask(task: Task) {
        task.usesService(buildServiceProvider)
    }

    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    override fun onWarning(warning: String) {
        buildCheckpoints.onWarning(warning)
    }

    /**
     * The first handler that returns non-null is used; events matching none return null and are
     * not recorded as task events.
     */
    private fun buildEmbraceTaskMetadata(event: FinishEvent): TaskMetadata? =
        handleAsmTransformTask(event)
            ?: handleOldTransformTask(event)
            ?: handleNonTransformEmbraceTask(event)

    /**
     * For example "ndkUploadTaskRelease" gives key "ndkUploadTask" and variant "Release", the text
     * after the matched name.
     */
    private fun handleNonTransformEmbraceTask(event: FinishEvent): TaskMetadata? =
        event.descriptor.name.let { taskName ->
            embraceTasks.find { taskName.contains(it) }?.let { embraceTaskName ->
                TaskMetadata(
                    key = embraceTaskName,
                    variant = taskName.substringAfter(embraceTaskName),
                    event.result.startTime,
                    event.result.endTime,
                    TaskMetadataResult.build(event)
                )
            }
        }

    /**
     * Example: "transformClassesWithswazzleForRelease" has the prefix at index 0, plus its length
     * of 30 gives index 30, so variant is "Release" and key is the full task name.
     */
    private fun handleOldTransformTask(event: FinishEvent): TaskMetadata? {
        if (isOldTransformTask(event)) {
            event.descriptor.name.let { taskName ->
                val startIndex =
                    taskName.lastIndexOf(TRANSFORM_OLD_API_PREFIX, ignoreCase = true)
                        .plus(TRANSFORM_OLD_API_PREFIX.length)
                return TaskMetadata(
                    key = taskName,
                    variant = taskName.substring(startIndex = startIndex),
                    event.result.startTime,
                    event.result.endTime,
                    TaskMetadataResult.build(event)
                )
            }
        }
        return null
    }

    /**
     * Example: "transformReleaseClassesWithAsm" gives start 0 + 9 = 9 and end 16, so variant is
     * "Release", the text between the prefix and the postfix.
     */
    private fun handleAsmTransformTask(event: FinishEvent): TaskMetadata? {
        if (isAsmTransformTask(event)) {
            event.descriptor.name.let { taskName ->
                val start = taskName.lastIndexOf(TRANSFORM_ASM_PREFIX) + TRANSFORM_ASM_PREFIX.length
                val end = taskName.lastIndexOf(TRANSFORM_ASM_POSTFIX)
                return TaskMetadata(
                    key = taskName,
                    variant = taskName.substring(start, end),
                    event.result.startTime,
                    event.result.endTime,
                    TaskMetadataResult.build(event)
                )
            }
        }
        return null
    }

    private fun isOldTransformTask(event: FinishEvent) = event.descriptor.name.contains(TRANSFORM_OLD_API_PREFIX, true)
    private fun isAsmTransformTask(event: FinishEvent) = event.descriptor.name.contains(TRANSFORM_ASM_PREFIX, true) &&
        event.descriptor.name.endsWith(TRANSFORM_ASM_POSTFIX, true)

    protected open fun initializeBuildCheckpoints(): BuildCheckpoints = BuildCheckpoints(
        isDisabled = parameters.getIsCollectBuildDataDisabled().get(),
        isTest = parameters.getIsTesting().get()
    )

    protected open fun initializeClock(): Clock = SystemClock()
    /**
     * Kept for reportStaticData and for the request id that close passes on.
     */
    override fun setBuildStaticData(staticData: BuildStaticData) {
        buildStaticData = staticData
    }

    /**
     * Nothing is sent while static data is unset.
     */
    override fun reportStaticData() {
        buildStaticData?.let {
            buildDataSender.sendStaticData(it)
        }
    }

    /**
     * The request id is stored on the checkpoints before they are sent, so it travels with them.
     */
    override fun reportDynamicData(metadataRequestId: String) {
        buildCheckpoints.onMetadataRequestId(metadataRequestId)
        buildDataSender.sendDynamicData(buildCheckpoints)
    }

    /**
     * Skipped and successful results count as non-failures, and any other result counts as a
     * failure. Because of the guard, onTaskFailed fires at most once per service instance.
     */
    private fun determineIfFailure(event: FinishEvent) {
        if (!hasAnyTaskFailed) {
            when {
                event.result is TaskSkippedResult ||
                    (event.result is TaskExecutionResult && event.result is TaskSuccessResult) -> false
                else -> true
            }.also {
                if (it) buildCheckpoints.onTaskFailed()
                hasAnyTaskFailed = it
            }
        }
    }

    /**
     * Only the first call does anything, because later calls see a non-null time.
     */
    private fun determineFirstTaskExecution(event: FinishEvent) {
        if (firstTaskExecutionTime == null) {
            clock.now().let {
                firstTaskExecutionTime = it
                buildCheckpoints.onFirstTaskStartedExecution(it)
            }
        }
    }

    @Suppress("PropertyName")
    interface Params : BuildServiceParameters {
        val useAsmTransformApi: Property<Boolean>
        val instrumentationScope: Property<String>
        val swazzlerConfiguration: Property<SwazzlerConfiguration>
        /**
         * Read by close, onFinish and initializeBuildCheckpoints to turn collection off.
         */
        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getIsTesting(): Property<Boolean>
    }
}

/**
 * ASM transform task names are detected by this prefix together with a name ending in the postfix
 * below.
 */
private const val TRANSFORM_ASM_PREFIX = "transform"
private const val TRANSFORM_ASM_POSTFIX = "ClassesWithAsm"
private const val TRANSFORM_OLD_API_PREFIX = "transformClassesWithswazzleFor"
