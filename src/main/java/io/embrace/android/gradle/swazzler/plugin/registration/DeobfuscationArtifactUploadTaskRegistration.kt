package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

private const val TOOL_R8 = "R8"

private const val TOOL_PROGUARD = "Proguard"

//  String::format args: ProguardOrR8, Variant
private const val OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s"

//  String::format args: Variant, ProguardOrR8
private const val OBFUSCATION_TASK_36 = "minify%sWith%s"

/**
 * Registers the [DeobfuscationArtifactUploadTask] instance relying on the minify tasks created dynamically
 * for a given Gradle Project via a [Project]. The upload task is run after the obfuscation task has finished,
 * so that the products of that task can be uploaded.
 *
 * The possible tasks for a given Build Variant named `debug` are
 *
 * - `transformClassesAndResourcesWithProguardForDebug`
 * - `minifyDebugWithProguard`
 * - `transformClassesAndResourcesWithR8ForDebug`
 * - `minifyDebugWithR8`
 *
 * @param<Variant> the type of the object representing the a build variant
 *
 * @param context A data class containing important shared properties for various Swazzler Plugin entities
 * @param project the gradle [Project] instance the [DeobfuscationArtifactUploadTask] depends on
 * @param androidExtension the wrapper [AndroidExtension] for the Android DSL.
 * @param buildReporter the [BuildReporter] instance for asserting the state of the build.
 */
internal class DeobfuscationArtifactUploadTaskRegistration<Variant : ApplicationVariant, AndroidExtension : AppExtension>
    constructor(
            val context: Context,
            val project: Project,
            val androidExtension: AndroidExtension,
            val buildReporter: BuildReporter
    ) : Action<Variant> {

    private val logger = Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java)

    override fun execute(variant: Variant) {
        // Skips the variant when an upload task for it is already in the graph, so running this
        // action twice does not register a duplicate.
        if (isTaskRegistered(
                project,
                "deobfuscationArtifactUploadTask",
                variant
            )
        ) {
            logger.debug("Deobfuscation artifact upload task found for variant ${variant.name} in the task graph. " +
                    "Skipping task registration.")
            return
        }
        logger.debug("Starting to register DeobfuscationArtifactUploadTask")

        var registeredTask = false

        // Task names embed the capitalised variant, e.g. variant "debug" gives
        // "minifyDebugWithR8".
        val variantCapitalized = StringUtils.capitalize(variant.name)

        logger.debug("variant=$variantCapitalized")

        val proguardTaskPre36 = project.tryGetTaskProvider(OBFUSCATION_TASK_PRE_36.format(TOOL_PROGUARD, variantCapitalized))
        val proguardTask36 = project.tryGetTaskProvider(OBFUSCATION_TASK_36.format(variantCapitalized, TOOL_PROGUARD))
        val r8TaskPre36 = project.tryGetTaskProvider(OBFUSCATION_TASK_PRE_36.format(TOOL_R8, variantCapitalized))
        val r8Task36 = project.tryGetTaskProvider(OBFUSCATION_TASK_36.format(variantCapitalized, TOOL_R8))

        // Order matters: Proguard is checked before R8 and the older naming before the newer, and
        // only the first match is wired up.
        when {
            proguardTaskPre36?.let { isTaskRegistered(it) } == true -> {
                logger.debug("ProguardTaskPre36 is registered.")
                registeredTask = configureDeobfuscationArtifactUploadTask(proguardTaskPre36, variant)
            }
            proguardTask36?.let { isTaskRegistered(it) } == true -> {
                logger.debug("ProguardTask36 is registered.")
                registeredTask = configureDeobfuscationArtifactUploadTask(proguardTask36, variant)
            }
            r8TaskPre36?.let { isTaskRegistered(it) } == true -> {
                logger.debug("r8TaskPre36 is registered.")
                registeredTask = configureDeobfuscationArtifactUploadTask(r8TaskPre36, variant)
            }
            r8Task36?.let { isTaskRegistered(it) } == true -> {
                logger.debug("r8Task36 is registered.")
                registeredTask = configureDeobfuscationArtifactUploadTask(r8Task36, variant)
            }
        }

        if (!registeredTask) {
            logger.debug("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=deobfuscationArtifactUploadTask, variant=${variant.name}}.")
        } else {
            logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
        }
    }

    /**
     * Always returns true; the caller's false case comes only from no branch matching.
     */
    private fun configureDeobfuscationArtifactUploadTask(obfuscationTask: TaskProvider<Task>, variant: Variant): Boolean {
        logger.debug("About to configure Deobfuscation Artifact upload task")

        val deobfuscationArtifactUploadTask = GradleTask.registerTaskForVariant(
            context,
            "deobfuscationArtifactUploadTask",
            DeobfuscationArtifactUploadTask::class.java,
            androidExtension,
            variant,
            buildReporter
        )

        deobfuscationArtifactUploadTask.configure(object : Action<DeobfuscationArtifactUploadTask<*, *>> {
            override fun execute(task: DeobfuscationArtifactUploadTask<*, *>) {
                logger.debug("Starting to configure DeobfuscationArtifactUploadTask")
                task.dependsOn(obfuscationTask)
                logger.debug("""DeobfuscationArtifactUploadTask now depends on task=${obfuscationTask.name}""")
            }
        })

        obfuscationTask.configure(object : Action<Task> {
            override fun execute(task: Task) {
                logger.debug("Starting to configure task=${task.name}")
                task.finalizedBy(deobfuscationArtifactUploadTask)
                logger.debug("Task=${task.name} now is finalizedBy DeobfuscationArtifactUploadTask")
            }
        })

        logger.info("Successfully registered Gradle task: {name=${deobfuscationArtifactUploadTask.name}, variant=${variant.name}}.")

        return true
    }
}
