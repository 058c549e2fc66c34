/*
 * Builds the reporter for a project. It registers or reuses one shared BuildInfoReporterService
 * per build, subscribes that service to task completion events, and sets its sender before handing
 * it back.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import org.gradle.api.Project

/**
 * Registers BuildInfoReporterService as a shared build service, subscribed to task completion,
 * and hands it out as the build's reporter.
 */
class BuildReporterFactory(
    private val context: Context,
    private val buildDataSender: BuildDataSender
) {
    fun buildReporter(project: Project): BuildReporter {
        // registerIfAbsent keys the service by class name. The parameter block below runs only for
        // the first project that registers it; later projects get that same service, still holding
        // the first project's values.
        val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java
        ) { spec ->
            spec.parameters { params ->
                params.useAsmTransformApi.set(project.getUseAsmTransformApi())
                params.instrumentationScope.set(project.getInstrumentationScope()?.name)
                params.swazzlerConfiguration.set(context.swazzlerConfiguration)
                params.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled())
                params.getIsTesting().set(project.isTestCheckpointsEnabled())
            }
        }
        // Gradle injects the registry into this instance. When it gives none, the service is never
        // told of task completions.
        project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
            ?.onTaskCompletion(serviceProvider)

        // get() creates the service on first use. The two fields are set again on every call, so
        // the last caller's provider and sender are the ones kept.
        return serviceProvider.get().also {
            it.buildServiceProvider = serviceProvider
            it.buildDataSender = buildDataSender
        }
    }
}
