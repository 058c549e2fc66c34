/*
 * Configures a Gradle plugin that waits for the Android application plugin, then builds a Context
 * from two new project extensions and a Config. It registers bytecode instrumentation through
 * either the AGP ASM API or the Transform API, and defers the rest of the setup to afterEvaluate.
 * After evaluation it builds the swazzler configuration from the extension values, creates the
 * build reporter, installs dependencies, registers per-variant tasks and reports static build
 * data, in that order. State is shared through the global DependenciesFactory.context and the
 * lateinit buildReporter. Every failure goes to handlePluginException, which wraps it, reports it
 * where possible and rethrows it.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import java.io.IOException

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Key used to read the AppExtension out of project.properties; the cast there fails if the value
 * is missing or of another type.
 */
internal const val PROPERTY_KEY_ANDROID = "android"

internal const val EXTENSION_EMBRACE = "embrace"

internal const val EXTENSION_SWAZZLER = "swazzler"

/**
 * Plugin id passed to withPlugin; if a project never applies it, the plugin configures nothing
 * beyond logging and Sentry setup.
 */
internal const val ANDROID_APPLICATION_PLUGIN = "com.android.application"

/**
 * Swazzler plugin entry point.
 *
 */
class SwazzlerPlugin : Plugin<Project> {
    private val logger = Logger.newLogger(SwazzlerPlugin::class.java)
    /**
     * Assigned only in configureBuildReporter during afterEvaluate, so handlePluginException must
     * check isInitialized before using it.
     */
    private lateinit var buildReporter: BuildReporter

    @Throws(SwazzlerException::class)
    override fun apply(project: Project) {
        // Log level and Sentry are set up first so that every later step can log and leave
        // breadcrumbs.
        Logger.setEmbraceLogLevel(project.getLogLevel())
        SentryManager.initializeForProject(project)

        SentryManager.getInstance().addBreadcrumb("Applied plugin for project.")

        TestCheckpoints.init(project.isTestCheckpointsEnabled(), project.rootDir)
        TestCheckpoints.started()
        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until " +
                    "android application plugin has been applied."
        )
        // Gradle runs this action when the plugin is applied, or at once if it was applied
        // earlier, so the order of plugins in the build script does not matter.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN) {
            logger.info("Android Application plugin has been applied for project=${project.name}. Will now start configuring embrace plugin.")
            SentryManager.getInstance().addBreadcrumb("AGP applied to project.")
            // Stays null if context creation fails, which tells handlePluginException to skip the
            // Sentry report.
            var context: Context? = null
            try {
                // The same flag picks the instrumentation path below and is passed to the Context
                // as disableSwazzlingRules.
                val useAsm = AsmCompatibilityHelper.shouldUseASM(project)
                val swazzlerContext = initializeSwazzlerContext(project, useAsm)
                context = swazzlerContext

                logger.debug("Setting global context ref.")
                // Must be set before configureBuildReporter, because BuildReporterFactory reads
                // this global rather than the local context.
                DependenciesFactory.context = swazzlerContext

                val androidExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
                logger.debug("Android extension obtained.")

                registerSwazzling(swazzlerContext, androidExtension, project, useAsm)
                logger.info("Registering Project's after evaluation listener.")
                // Extension values written in the build script are only available after
                // evaluation, so the configuration-dependent work is deferred here.
                project.afterEvaluate { evaluatedProject: Project ->
                    onProjectEvaluated(
                        swazzlerContext,
                        evaluatedProject,
                        androidExtension
                    )
                }
                // Marks only the end of apply-time setup; the afterEvaluate work runs later and is
                // not covered by this checkpoint.
                TestCheckpoints.finished()
            } catch (e: Exception) {
                TestCheckpoints.exception(e)
                handlePluginException(context, e)
            }
        }
    }

    internal fun registerSwazzling(
        context: Context,
        androidExtension: AppExtension,
        project: Project,
        useAsm: Boolean
    ) {
        if (useAsm) {
            logger.info("Using AGP ASM API for Swazzling")
            // The lazy wrapper postpones reading swazzlerConfiguration, which is only assigned in
            // initializeConfiguration during afterEvaluate.
            AsmTasks.registerAsmTasks(project, lazy { context.swazzlerConfiguration })
        } else {
            logger.info("Using Transform API for Swazzling")
            registerSwazzlerTransformer(context, androidExtension)
            registerBuildListenerForTransform(project)
        }
    }

    private fun registerBuildListenerForTransform(project: Project) {
        try {
            // Uses a build service for the IronSource known-issue check where Gradle supports one,
            // and otherwise falls back to a buildFinished listener.
            if (GradleCompatibilityHelper.isBuildServiceSupported(project)) {
                project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
            } else {
                project.gradle.buildFinished(
                    KnownIssuesAction(IronSourceIssue())
                )
            }
        } catch (t: Throwable) {
            // The failure is only logged at debug level, so the known-issue check can never stop
            // the plugin from configuring.
            logger.debug("An exception was thrown while registering for buildFinished for known issues")
        }
    }

    internal fun onProjectEvaluated(
        context: Context,
        evaluatedProject: Project,
        androidAppExtension: AppExtension
    ) {
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback started")
        try {
            logger.info("Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered.")
            // Must run first, because registerDependencyManager and the variant tasks read
            // context.swazzlerConfiguration.
            initializeConfiguration(context, evaluatedProject)
            configureBuildReporter(context, evaluatedProject)
            registerDependencyManager(context, evaluatedProject)
            logger.debug("Registering task registration action for each variant.")

            // configureEach applies the action lazily to each existing and future variant;
            // buildReporter has to be assigned by this point.
            androidAppExtension.applicationVariants.configureEach(
                TaskRegistrationAction(context, androidAppExtension, evaluatedProject, buildReporter)
            )
            logger.info("Successfully configured Embrace.io swazzler plugin.")

            SentryManager.getInstance().addStaticDataTags(
                evaluatedProject,
                context,
                androidAppExtension,
                DependenciesFactory.systemWrapper
            )
            reportBuildStaticData(context, evaluatedProject, androidAppExtension)
        } catch (e: Exception) {
            handlePluginException(context, e)
        }
        // Reached only on success, because handlePluginException always throws.
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback finished")
    }

    private fun configureBuildReporter(context: Context, project: Project) {
        try {
            // If this throws, the exception is rethrown and buildReporter stays uninitialized, so
            // the reporter is never told about the failure.
            buildReporter = BuildReporterFactory(
                DependenciesFactory.context,
                DependenciesFactory.buildDataSender
            ).buildReporter(project)
        } catch (exception: Exception) {
            handlePluginException(context, exception)
        }
    }

    private fun reportBuildStaticData(
        context: Context,
        evaluatedProject: Project,
        androidAppExtension: AppExtension
    ) {
        // Returns early when build data collection is disabled, so nothing is collected or sent.
        if (evaluatedProject.isCollectBuildDataDisabled()) return

        val staticData = BuildStaticDataCollector(
            evaluatedProject,
            context,
            androidAppExtension,
            DependenciesFactory.systemWrapper
        ).collect()

        // If collect returns null, the !! throws here, and the exception reaches the catch block
        // in onProjectEvaluated.
        buildReporter.setBuildStaticData(staticData!!)
        buildReporter.reportStaticData()
    }

    private fun initializeConfiguration(context: Context, evaluatedProject: Project) {
        logger.debug("Building swazzler configuration")
        val swazzlerConfiguration =
            SwazzlerConfiguration.buildFrom(evaluatedProject, context.swazzlerExtension)
        logger.debug("Swazzler configuration successfully built")
        // Stored on the shared context, where the dependency installer, the variant tasks and the
        // lazy ASM registration read it.
        context.swazzlerConfiguration = swazzlerConfiguration
    }

    /**
     * Always throws a SwazzlerException wrapping the original exception, which makes Gradle
     * configuration fail, while the reporter receives the unwrapped exception.
     */
    internal fun handlePluginException(context: Context?, e: Exception) {
        val exception = SwazzlerException(
            "An exception was thrown while configuring SwazzlerPlugin.",
            e
        )

        // A null context means the failure happened before or while the Context was created; in
        // that case the exception is not sent to Sentry.
        if (context != null) {
            SentryManager.getInstance().sendException(exception)
        }

        if (::buildReporter.isInitialized) {
            buildReporter.onException(e)
        }
        throw exception
    }

    @Throws(IOException::class)
    internal fun initializeSwazzlerContext(
        project: Project,
        disableSwazzlingRules: Boolean
    ): Context {
        logger.debug("Initializing Swazzler context.")
        // ExtensionContainer.create rejects a name that is already registered, so this method can
        // only succeed once per project.
        val swazzlerExtension =
            project.extensions.create(EXTENSION_SWAZZLER, SwazzlerExtension::class.java, project)
        val embraceExtension =
            project.extensions.create(EXTENSION_EMBRACE, EmbraceExtension::class.java, project)

        project.logger.debug("Swazzler and Embrace extensions created.")

        project.logger.debug("Initializing Context object")
        // The third argument is the useAsm flag from apply, received here as
        // disableSwazzlingRules.
        val context = Context(
            buildConfig(project), project, disableSwazzlingRules, swazzlerExtension, embraceExtension
        )

        project.logger.debug("Successfully initialized Swazzler context.")
        return context
    }

    private fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        val configBuilder = Config.Builder()

        // A base URL from the project replaces the symbol store host; otherwise the Builder keeps
        // its own default.
        val baseUrl = project.getBaseUrl()
        if (baseUrl != null) {
            logger.debug("Replacing host with:$baseUrl")
            configBuilder.symbolStoreHostUrl(baseUrl)
        }

        return configBuilder.build()
    }

    private fun registerSwazzlerTransformer(context: Context, androidExtension: AppExtension) {
        logger.info("Registering Swazzle transform.")
        // Transform API path; the transform gets the shared context and reads its configuration
        // when it runs.
        androidExtension.registerTransform(
            SwazzleTransform(context, androidExtension)
        )
        logger.info("Successfully registered Swazzle transform.")
    }

    @Throws(DependencyException::class)
    private fun registerDependencyManager(context: Context, project: Project) {
        // The configuration flag chooses between the extension-function installer and the
        // listener-based DependencyManager.
        if (context.swazzlerConfiguration.shouldUseNewDependencyInstaller()) {
            logger.info("Will use new dependencies installer")
            project.installDependencies(
                context.swazzlerConfiguration,
                installStrategies
            )
        } else {
            logger.info("Will use old dependencies installer")
            registerOldDependencyManager(context, project)
        }
    }

    @Throws(DependencyException::class)
    private fun registerOldDependencyManager(context: Context, evaluatedProject: Project) {
        val swazzlerConfiguration = context.swazzlerConfiguration
        // Register a Dependency Manager to add/update dependencies.
        if (!swazzlerConfiguration.isDependencyInjectionDisabled) {
            logger.debug("Registering dependencies resolver.")
            // The manager is added as a Gradle build listener and acts through its own callbacks
            // later in the build.
            evaluatedProject.gradle.addListener(DependencyManager(context))
            logger.debug("Successfully registered dependencies resolver.")
        } else {
            logger.warn("Dependencies resolver will not be registered because dependency injection is disabled.\n" +
                    "Please note that this could bring up problems at runtime because of missing dependencies. " +
                    "If this ever, please try removing the \"disableDependencyInjection\" property, or manually " +
                    "add missing dependencies in the corresponding build.gradle.")
        }
    }
}
