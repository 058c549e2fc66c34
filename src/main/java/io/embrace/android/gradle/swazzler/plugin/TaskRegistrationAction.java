package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.registration.DeobfuscationArtifactUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.AgpVersion;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Gradle action applied once per variant. The type parameters let the same registration logic
 * accept any ApplicationVariant and AppExtension subtype while the context, extension and project
 * stay fixed for every call.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements
Action<Variant> {

    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
    private final Context context;
    private final AndroidExtension androidExtension;
    private final TaskContainer projectTasks;
    private final Project project;
    /**
     * Receives the warnings and exceptions from every registration step, so failures are recorded
     * whether they are rethrown or swallowed.
     */
    private BuildReporter buildReporter;

    /**
     * The project is used before the validation checks, so a null project fails on getTasks
     * instead of with a Validate message; buildReporter is not checked and would only fail once a
     * step reports to it.
     */
    TaskRegistrationAction(final Context context, final AndroidExtension androidExtension,
        Project project, BuildReporter buildReporter) {
        this.project = project;
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
        // The task container is kept so the React Native step can attach a configureEach callback
        // to it.
        this.projectTasks = project.getTasks();
        this.buildReporter = buildReporter;
    }

    @Override
    public void execute(@NotNull Variant variant) {
        try {
            Validate.notNull(variant, "Variant is null.");
            logger.debug("Attempting to build config for variants.");
            // Builds the per-variant configuration before any task is registered, because the
            // registration steps and tasks below read their settings through the same context.
            context.getEmbraceVariantsConfig().buildConfigForVariant(context, variant);
            logger.debug("Successfully built config for variants.");

            // Register build info for current variant
            context.registerBuildInfo(new BuildInfo(variant));

            logger.debug(String.format("Swazzler tasks registration started for variant %s.",
                variant.getName()));

            logger.debug("About to attempt registerResourceInjectionTask()");
            // Resource injection runs first and throws a TaskException when a dependent task is
            // missing; that aborts every later step for this variant.
            registerResourceInjectionTask(variant);

            logger.debug("About to attempt registerDeobfuscationArtifactUploadTask()");
            registerDeobfuscationArtifactUploadTask(variant);

            logger.debug("About to attempt registerSwazzlingRulesTask()");
            registerSwazzlingRulesTask(variant);

            logger.debug("About to attempt registerReactNativeBundleRetrieverTask()");
            registerReactNativeBundleRetrieverTask(variant);

            logger.debug("About to attempt registerNdkUploadTask()");
            registerNdkUploadTask(variant);

            logger.info(
                String.format("Swazzler tasks registration finished for variant %s.",
                    variant.getName()));
        } catch (Exception ex) {
            logger.error(String.format("Error while registering embrace tasks for variant=%s.",
                variant.getName()), ex);

            // The exception is reported to Sentry, the build reporter and the test checkpoints,
            // then rethrown unchanged. Exceptions that a step already reported, such as the
            // wrapped TaskException from resource injection, reach the build reporter a second
            // time here.
            SentryManager.getInstance().sendException(ex);
            buildReporter.onException(ex);
            TestCheckpoints.exception(ex);
            // Rethrowing a variable of type Exception compiles without a throws clause because the
            // try body can only throw unchecked exceptions, so callers receive the original
            // runtime exception.
            throw ex;
        }
    }

    /**
     * Registers three tasks that clean the project, clean the swazzling rules and generate new
     * rules for the variant. It does nothing if swazzling is disabled for the variant name, or if
     * the ASM transform path applies instead.
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        try {
            if (context.getSwazzlerConfiguration()
                .isSwazzlingDisabledForVariant(variant.getName())) {
                logger.info(
                    "Skipping registering swazzling rules because swazzling is disabled for this variant="
                        + variant.getName());
                return;
            }

            boolean useAsmTransformApi = ProjectPropertiesKt.getUseAsmTransformApi(project);
            // Both conditions are needed to skip: on AGP versions older than 4.2.2 the
            // useAsmTransformApi property is ignored and the rule tasks are still registered.
            if (AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2.INSTANCE)
                && useAsmTransformApi) {
                return;
            }

            @NotNull
            final TaskProvider<EmbraceProjectCleanTask> embraceProjectCleanTask =
                GradleTask.registerTaskForVariant(this.context,
                    "cleanEmbraceProjectFor", EmbraceProjectCleanTask.class,
                    androidExtension,
                    variant, buildReporter);

            @NotNull
            final TaskProvider<SwazzlingRulesCleanerTask> rulesCleanerTask =
                GradleTask.registerTaskForVariant(this.context,
                    "cleanEmbraceSwazzlingRulesFor",
                    SwazzlingRulesCleanerTask.class,
                    androidExtension, variant,
                    buildReporter);

            @NotNull final TaskProvider<SwazzlingRulesGeneratorTask> swazzlingRulesGeneratorTask =
                GradleTask.registerTaskForVariant(this.context,
                    "generateEmbraceSwazzlingRulesFor",
                    SwazzlingRulesGeneratorTask.class,
                    androidExtension, variant, buildReporter);

            // Running the project clean task first runs the project's "clean" task, then finalizes
            // with "preBuild" and the rules cleaner, so a full clean is followed by a fresh
            // pre-build.
            embraceProjectCleanTask.configure(task -> {
                task.finalizedBy(TaskRegistrationUtilsKt.tryGetTaskProvider(project,
                    "preBuild"));
                task.dependsOn(TaskRegistrationUtilsKt.tryGetTaskProvider(project, "clean"));
                task.finalizedBy(rulesCleanerTask);
                logger.debug(
                    "Successfully configured Gradle task: " + embraceProjectCleanTask.getName());
            });

            rulesCleanerTask.configure(task -> {
                // The finalizer name is built from the capitalized variant name; for variant
                // "release" this looks up "transformClassesWithSwazzleForRelease".
                task.finalizedBy(TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(
                    "transformClassesWithSwazzleFor%s",
                    StringUtils.capitalize(variant.getName()))));
                logger.debug(
                    "Successfully configured Gradle task: " + rulesCleanerTask.getName());
            });

            // The generator depends on both cleaners and on the variant's assemble task, for
            // example "assembleDebug", so the whole variant is assembled before rules are
            // generated.
            swazzlingRulesGeneratorTask.configure(task -> {
                task.dependsOn(embraceProjectCleanTask);
                task.dependsOn(rulesCleanerTask);
                task.dependsOn(TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(
                    "assemble%s",
                    StringUtils.capitalize(variant.getName()))));
                logger.debug("Successfully configured Gradle task: "
                    + swazzlingRulesGeneratorTask.getName());
            });
        } catch (UnknownTaskException ex) {
            // A missing dependent task here is only a warning and the build continues without
            // swazzling rule tasks, unlike resource injection, which fails the build.
            logger.info(String.format(
                "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                "generateEmbraceSwazzlingRulesFor", variant.getName()));
            TestCheckpoints.exception(ex);
            buildReporter.onWarning(ex.toString());
        }
    }

    private void registerResourceInjectionTask(final Variant variant) {
        // Prevents registering "injectEmbraceResources" twice for the same variant; a second call
        // returns without touching the task graph.
        if (TaskRegistrationUtilsKt.isTaskRegistered(project, "injectEmbraceResources", variant)) {
            logger.debug(String.format(
                "Resource Injection task found for variant %s in the task graph. Skipping task registration. This shouldn't happen.",
                variant.getName()));
            return;
        }

        try {

            TaskProvider<ResourceInjectionTask> resourceInjectionTask =
                GradleTask.registerTaskForVariant(this.context,
                    "injectEmbraceResources",
                    ResourceInjectionTask.class,
                    androidExtension,
                    variant, buildReporter);

            // Wrapping the mapped provider in project.files keeps this lazy. The task's generated
            // resource files are handed to the variant as a generated resource folder without
            // realizing the task now.
            variant.registerGeneratedResFolders(
                project.files(resourceInjectionTask.map(it -> it.generatedResFileCollection)));

            resourceInjectionTask.configure(task -> {
                logger.debug("ResourceInjectionTask starting to get configured");
                // Reads the BuildInfo that execute stored for this variant, so this step depends
                // on registerBuildInfo having run first; the build id is passed into the task.
                final BuildInfo buildInfo = context.getBuildInfo(variant);
                task.initializeBuildId(buildInfo.getBuildId());
                logger.debug("ResourceInjectionTask finished configuration");
            });

            // MergeResources must depend on the injection task so the generated resource files
            // exist before resources are merged.
            variant.getMergeResourcesProvider()
                .configure((mergeTask) -> {
                    logger.debug(
                        "Gradle MergeResources task getting configured. Will add ResourceInjectionTask as a dependent task");
                    mergeTask.dependsOn(resourceInjectionTask);
                    logger.debug(
                        "Gradle MergeResources task now depends on ResourceInjectionTask");
                });

            logger.info(String.format(
                "Successfully registered Gradle task: {name=%s, variant=%s}.",
                resourceInjectionTask.getName(),
                variant.getName()));
        } catch (UnknownTaskException ex) {
            // The missing-task failure is wrapped with the task and variant names, reported to the
            // build reporter, and rethrown so execute's catch also handles it.
            final TaskException newEx = new TaskException(String.format(
                "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                "injectEmbraceResources", variant.getName()), ex);
            TestCheckpoints.exception(newEx);
            buildReporter.onException(newEx);
            throw newEx;
        }
    }

    /**
     * Runs the deobfuscation artifact upload task registration for the given variant.
     *
     * @param variant for which to upload deobfuscation artifacts for.
     */
    private void registerDeobfuscationArtifactUploadTask(final @NotNull Variant variant) {
        // Registration is delegated to a separate action built with the same context, project,
        // extension and reporter; its failures propagate to execute.
        final Action<Variant> deobfuscationArtifactUploadTaskRegistration =
            new DeobfuscationArtifactUploadTaskRegistration<>(context, project, androidExtension,
                buildReporter);
        logger.debug("About to execute DeobfuscationArtifactUploadTaskRegistration action");
        deobfuscationArtifactUploadTaskRegistration.execute(variant);
    }

    /**
     * Makes the variant's copy bundled JS task depend on the React Native sourcemap generator
     * task, registered lazily once the package task is known to exist.
     *
     * @param variant that this function should get injected to.
     */
    private void registerReactNativeBundleRetrieverTask(final Variant variant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask");
        // The disabled flag comes from the plugin configuration and is not per variant, so it
        // skips the step for every variant at once.
        if (context.getSwazzlerConfiguration()
            .isRNBundleRetrieverDisabled()) {
            // Don't even try to register the task, we already detected that it's disabled.
            logger.info(String.format(
                "React Native bundle retriever task is disabled by Embrace config for variant %s.",
                variant.getName()));
            return;
        }

        logger.info(String.format(
            "React Native bundle retriever task is enabled for variant %s.",
            variant.getName()));

        // If the sourcemap task already exists for this variant, no further callbacks are
        // attached, which avoids a duplicate registration.
        if (TaskRegistrationUtilsKt.isTaskRegistered(project, "embraceRNSourcemapGeneratorFor",
            variant)) {
            logger.debug(String.format(
                "Embrace React Native sourcemap generator task found for variant %s in the task graph. Skipping task registration.",
                variant.getName()));
            return;
        }

        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it");
        try {
            // The target name is built from the capitalized variant name; for variant "release" it
            // is "copyReleaseBundledJs".
            final String taskToConfigure = String.format(
                "copy%sBundledJs",
                StringUtils.capitalize(variant.getName()));

            logger.debug(String.format(
                "Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all configured tasks in order to find task=%s",
                taskToConfigure));
            // configureEach applies to tasks already in the container and to those added later, as
            // each is configured. Matching by name lets this work whether or not the copy task
            // exists yet.
            projectTasks.configureEach(
                (task) -> {
                    logger.debug(String.format("ConfigureEach for task=%s", task.getName()));
                    if (task.getName().equals(taskToConfigure)) {
                        logger.debug(
                            "This task is the one we were looking for. Will attempt to add depends on.");
                        // A Callable dependency is resolved only when Gradle computes the copy
                        // task's dependencies. The package task lookup and the sourcemap task
                        // registration are therefore deferred until that point.
                        task.dependsOn((Callable<Object>) () -> {
                            logger.debug(
                                "Our Callable object has been called. We will try to build the task we want to depend on.");
                            final String packageTaskName = String.format(
                                "package%s",
                                StringUtils.capitalize(variant.getName()));

                            logger.debug(String.format(
                                "Will try to get task provider for task=%s",
                                packageTaskName));
                            // tryGetTaskProvider returns null when the task is absent, which the
                            // branch below relies on instead of catching UnknownTaskException.
                            final TaskProvider<Task> packageTaskProvider = TaskRegistrationUtilsKt.tryGetTaskProvider(
                                project,
                                packageTaskName);
                            if (packageTaskProvider != null) {
                                logger.debug(String.format(
                                    "TaskProvider for task=%s successfully found",
                                    packageTaskName));

                                final TaskProvider<EmbraceRNSourcemapGeneratorTask>
                                    embraceTaskProvider =
                                    GradleTask.registerTaskForVariant(this.context,
                                        "embraceRNSourcemapGeneratorFor",
                                        EmbraceRNSourcemapGeneratorTask.class, androidExtension,
                                        variant,
                                        buildReporter);

                                logger.info(String.format(
                                    "Successfully registered Gradle task: %s",
                                    "embraceRNSourcemapGeneratorFor"));

                                logger.debug(String.format(
                                    "Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=%s",
                                    task.getName()));
                                // Returning the provider makes the copy task depend on the newly
                                // registered sourcemap generator for this variant.
                                return embraceTaskProvider;
                            } else {
                                logger.debug(String.format(
                                    "TaskProvider for task=%s was not found",
                                    packageTaskName));
                                // An empty list adds no dependency, so the copy task still runs,
                                // just without a sourcemap generator, when the variant has no
                                // package task.
                                return Collections.emptyList();
                            }
                        });
                    }
                });
        } catch (UnknownTaskException ex) {
            // A missing task is wrapped with the task and variant names, reported, and rethrown,
            // so it aborts the NDK step as well.
            final TaskException newEx = new TaskException(String.format(
                "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                "embraceRNSourcemapGeneratorFor", variant.getName()),
                ex);

            TestCheckpoints.exception(newEx);
            buildReporter.onException(newEx);
            throw newEx;
        } catch (Exception e) {
            // catch-all: report other failures without rethrowing
            logger.error(
                "Error when attempting to handle check for whether to add React Native task.", e);
            // Any other failure is only logged and reported, so the NDK upload registration still
            // runs for this variant.
            TestCheckpoints.exception(e);
            buildReporter.onException(e);
        }
    }

    /**
     * Runs the NDK upload task registration for the given variant.
     *
     * @param variant to run the action against.
     */
    private void registerNdkUploadTask(final @NotNull Variant variant) {
        final Action<Variant> ndkUploadTaskRegistration =
            new NdkUploadTaskRegistration<>(context, androidExtension, buildReporter);
        logger.debug("About to execute NdkUploadTaskRegistration action");
        ndkUploadTaskRegistration.execute(variant);
    }
}
