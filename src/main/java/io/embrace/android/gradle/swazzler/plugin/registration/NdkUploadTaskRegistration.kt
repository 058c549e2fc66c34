/*
 * Runs as a Gradle Action for each application variant it is given, and decides whether to add the
 * NDK upload task and of which kind. The checks go in order: the variant's NDK setting, then Unity
 * symbols, then external native builds. The first check that fails logs a message and returns with
 * nothing registered.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import org.gradle.api.Action

/**
 * Registers [NdkUploadTask] for a variant whose settings turn NDK on: for Unity symbols when
 * there are any, else for the variant's external native build. The task runs after the native
 * build and before the variant's resources are merged, so that ndk_symbols.xml reaches the app.
 */
internal class NdkUploadTaskRegistration<Variant : ApplicationVariant, AndroidExtension : AppExtension>(
    val context: Context,
    val androidExtension: AndroidExtension,
    val buildReporter: BuildReporter
) : Action<Variant> {

    private val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)

    override fun execute(variant: Variant) {
        // Comparing with != true also covers a variant with no configuration, whose null reads as
        // disabled.
        if (context.embraceVariantsConfig.getConfigurationByVariant(variant)?.isNdkEnabled != true) {
            logger.info("NDK is not enabled for variant ${variant.name}. Skipping registration of ${NdkUploadTask.NAME}.")
            return
        }
        val ndkType = when {
            // Unity is checked first, so a variant that has both Unity symbols and an external
            // native build gets UNITY.
            NdkUploadTask.isUnitySymbolsFilePresent(context, variant) -> NdkUploadTask.NdkType.UNITY
            variant.externalNativeBuildProviders.isNotEmpty() -> NdkUploadTask.NdkType.NATIVE
            else -> {
                logger.info("No Unity symbols and no external native build for variant ${variant.name}. " +
                    "Skipping registration of ${NdkUploadTask.NAME}.")
                return
            }
        }

        val ndkUploadTask = GradleTask.registerTaskForVariant(
            context,
            NdkUploadTask.NAME,
            NdkUploadTask::class.java,
            androidExtension,
            variant,
            buildReporter
        )
        // configure is lazy: the type and the dependency on the native build tasks are set only
        // when the task is realized. For UNITY with no native builds, that dependency list is
        // empty.
        ndkUploadTask.configure { task ->
            task.setNdkType(ndkType)
            task.dependsOn(variant.externalNativeBuildProviders)
        }
        // Makes resource merging depend on the upload task, so the upload runs first.
        variant.mergeResourcesProvider.configure { it.dependsOn(ndkUploadTask) }
        logger.info("Successfully registered Gradle task: {name=${ndkUploadTask.name}, variant=${variant.name}, ndkType=$ndkType}.")
    }
}
