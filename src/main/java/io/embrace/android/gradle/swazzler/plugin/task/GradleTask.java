/*
 * Base for the plugin's per-variant Gradle tasks. registerTaskForVariant registers a subclass
 * lazily under a variant-specific name, and its configuration action passes the context, Android
 * extension, variant and build reporter to init. init stores them in shared protected fields, lets
 * the build reporter configure the task and then calls the subclass hook onInit. When Gradle
 * executes the task, the final run action wraps the subclass's onRun with breadcrumbs and test
 * checkpoints. Exceptions from either phase go to the build reporter, SentryManager and the
 * exception checkpoint, then are rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

import static io.embrace.android.gradle.swazzler.constant.TestCheckpoints.configured;
import static io.embrace.android.gradle.swazzler.constant.TestCheckpoints.exception;
import static io.embrace.android.gradle.swazzler.constant.TestCheckpoints.executed;
import static io.embrace.android.gradle.swazzler.constant.TestCheckpoints.registered;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.capitalize;

/**
 * Base gradle task which sets common properties and functionality to all sub-tasks.
 */
public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends DefaultTask {

    // ---------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------

    protected Context context;
    /**
     * These fields stay null until init runs and are set only there; subclasses read them in
     * onInit and onRun.
     */
    protected AndroidExtension androidExtension;
    protected Variant variant;
    protected BuildReporter buildReporter;

    private static final Logger logger = Logger.newLogger(GradleTask.class);

    // ---------------------------------------------------------------
    // Registration method
    // ---------------------------------------------------------------

    public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> TaskProvider<T> registerTaskForVariant(
            @NotNull Context context,
            @NotNull String name,
            @NotNull Class<T> clazz,
            @NotNull AndroidExtension androidExtension,
            @NotNull Variant variant,
            @NotNull BuildReporter buildReporter) {
        // Validate throws NullPointerException for null arguments and IllegalArgumentException for
        // a blank name, before anything is registered.
        Validate.notNull(context, "Context is null.");
        Validate.notBlank(name, "Task name is null or blank.");
        Validate.notNull(clazz, "Task class reference is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");
        Validate.notNull(buildReporter, "Build Reporter must not be null");

        // For example, name embraceRNSourcemapGeneratorFor and variant freeRelease give
        // embraceRNSourcemapGeneratorForFreeRelease.
        final String taskName = name + capitalize(variant.getName());
        // register is lazy: the action, and with it init and onInit, runs only when Gradle creates
        // the task, not at this call.
        final TaskProvider<T> taskProvider = context.getProject().getTasks()
                .register(taskName, clazz, task -> {
                    ((GradleTask<Variant, AndroidExtension>) task).init(context, androidExtension, variant, buildReporter);
                });

        if (taskProvider != null) {
            // The registered checkpoint is recorded at registration time, before the task is
            // configured.
            registered(taskName);
            logger.debug(format("Task=%s registered.", taskName));
        }
        return taskProvider;
    }

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    void init(@NotNull Context context, @NotNull AndroidExtension androidExtension,
              @NotNull Variant variant, @NotNull BuildReporter buildReporter) throws TaskException {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");
        Validate.notNull(buildReporter, "Build Reporter must not be null");

        // Fields are assigned before configureTask and onInit so that both see a fully set task.
        this.context = context;
        this.androidExtension = androidExtension;
        this.variant = variant;
        this.buildReporter = buildReporter;

        buildReporter.configureTask(this);

        logger.debug(format("Task=%s for variant=%s is starting to get configured.", getName(), variant.getName()));
        try {
            // Any exception from the subclass hook goes to the checkpoint, the build reporter and
            // SentryManager, then is wrapped so configuration fails. configured is recorded only
            // on success.
            onInit(context, androidExtension, variant);
        } catch (Exception e) {
            exception(e);
            buildReporter.onException(e);
            SentryManager.getInstance().sendException(e);
            throw new TaskException("An exception was thrown while initializing task: " + getName(), e);
        }

        configured(getName());
    }


    /**
     * Runs the task logic, reporting any exception before rethrowing it.
     */
    @TaskAction
    public final void run() {
        try {
            final String msg = format("Task=%s for variant=%s is starting execution.", getName(), variant.getName());
            SentryManager.getInstance().addBreadcrumb(msg);
            logger.debug(msg);

            onRun();
            // The executed checkpoint and the closing breadcrumb are reached only when onRun
            // returns normally.
            executed(getName());

            final String endMsg = format("Task=%s for variant=%s finished execution.", getName(), variant.getName());
            SentryManager.getInstance().addBreadcrumb(endMsg);
        } catch (Exception e) {
            buildReporter.onException(e);
            SentryManager.getInstance().sendException(e);
            exception(e);
            // onRun declares no checked exceptions, so e can only be unchecked, and rethrowing it
            // compiles without a throws clause.
            throw e;
        }
    }

    /**
     * Default no-op hook; it may throw any exception, which init wraps in TaskException.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
    }

    public abstract void onRun();

}
