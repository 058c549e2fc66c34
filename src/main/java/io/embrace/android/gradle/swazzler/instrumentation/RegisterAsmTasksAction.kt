/*
 * Registers ASM bytecode instrumentation for one Android variant. It first sets frame computation,
 * then passes AGP the transform parameters, with the configuration supplied lazily through a
 * provider. Only after the transform call succeeds does it hook up the Moshi known-issue check.
 * That check runs as a build service where supported, otherwise as a buildFinished listener. A
 * TransformClassesWithReflectionException from the transform call is logged as a warning and sent
 * to Sentry, and the build goes on; other exceptions from that call propagate.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import kotlin.Lazy
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Action to register our ASM task to run. Logs and reports to Sentry if the
 * transformation fails with a [TransformClassesWithReflectionException].
 */
internal class RegisterAsmTasksAction(
    private val project: Project,
    private val scope: InstrumentationScope,
    private val config: Lazy<SwazzlerConfiguration>,
) : Action<Variant> {

    override fun execute(variant: Variant) {
        SentryManager.getInstance().addBreadcrumb("Started registering ASM factory")
        project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")

        // Tells AGP to recompute stack map frames only for the methods the instrumentation
        // changed, leaving other methods' frames as compiled.
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
        )

        project.logger.debug(
            "Asm frames computation mode successfully set " +
                "to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}"
        )

        try {
            AsmCompatibilityHelper.transformClassesWith(
                variant = variant,
                scope = scope,
                project = project,
            ) { params ->
                // AGP runs this while it creates the variant, before the configuration is built.
                params.config.set(project.provider { config.value })
                params.variantName.set(variant.name)
            }
            project.logger.debug("Asm transformClassesWith successfully called.")
            // This inner catch swallows any failure from the known-issue hook at debug level.
            // Without it, such a failure would escape execute, because the outer catch only takes
            // TransformClassesWithReflectionException.
            try {
                // Build services are used when the running Gradle supports them; older versions
                // fall back to a buildFinished callback running the same Moshi check.
                if (GradleCompatibilityHelper.isBuildServiceSupported(project)) {
                    project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.MOSHI)
                } else {
                    project.gradle.buildFinished(KnownIssuesAction(MoshiIssue()))
                }
            } catch (t: Throwable) {
                project.logger.debug(
                    "An exception was thrown while registering for buildFinished for known issues",
                    t
                )
            }
        } catch (t: TransformClassesWithReflectionException) {
            project.logger.warn(
                "There was a reflection issue while performing " +
                    "ASM bytecode transformation.\n" +
                    "This shouldn't affect build output.",
                t
            )
            // Sent after the warning is logged; the exception is not rethrown, so variant
            // registration completes without instrumentation.
            SentryManager.getInstance().sendException(t)
        }
    }
}
