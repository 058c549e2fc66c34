package io.embrace.android.gradle.swazzler.example;

import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.pipeline.TransformTask;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.services.BuildServiceRegistration;
import org.gradle.api.tasks.TaskExecutionException;
import org.gradle.internal.build.event.types.DefaultTaskDescriptor;
import org.gradle.internal.logging.sink.OutputEventRenderer;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.internal.operations.OperationIdentifier;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.tooling.events.OperationCompletionListener;
import org.gradle.tooling.events.task.TaskFinishEvent;
import org.gradle.tooling.events.task.TaskOperationResult;
import org.gradle.tooling.events.task.internal.DefaultTaskFailureResult;
import org.gradle.tooling.events.task.internal.DefaultTaskFinishEvent;
import org.gradle.tooling.events.task.internal.DefaultTaskOperationDescriptor;
import org.gradle.tooling.events.task.internal.DefaultTaskSuccessResult;
import org.gradle.tooling.events.task.internal.TaskExecutionDetails;
import org.gradle.tooling.internal.consumer.DefaultFailure;
import org.slf4j.LoggerFactory;

/**
 * Plays Gradle's part for a sample app under example/, and no more: it builds the project with
 * ProjectBuilder, loads its gradle.properties, applies com.android.application and the plugin,
 * runs the sample's build.gradle, fires evaluation, runs the tasks it is given (each task's
 * actions, in order, stopping at the first failure as Gradle does), tells every registered build
 * service that listens to operations about each finished task, and closes the build services at
 * the end, as Gradle does when a build ends.
 *
 * Usage: ExampleBuild SAMPLE_DIR [-Pkey=value ...] [--info | --debug] [task ...]
 */
public final class ExampleBuild implements AutoCloseable {

    public static final String PLUGIN_ID = "io.embrace.swazzler";

    /** Gradle's own log level, as its command line sets it: lifecycle, or --info or --debug. */
    private static LogLevel logLevel = LogLevel.LIFECYCLE;

    private final ProjectInternal project;
    private final List<TaskFinishEvent> finishedTasks = new ArrayList<>();
    /**
     * Each run takes the next id, so the events of one build have ids 1, 2, 3 and so on, none
     * repeated.
     */
    private long nextOperationId = 1;

    private ExampleBuild(final ProjectInternal project) {
        this.project = project;
    }

    /**
     * Configures the sample in sampleDir: its gradle.properties, then the given properties, are
     * the project's properties.
     */
    public static ExampleBuild configure(final File sampleDir, final Map<String, String> properties)
        throws IOException {
        final ProjectInternal project = (ProjectInternal) ProjectBuilder.builder()
            .withProjectDir(sampleDir)
            .withName(sampleDir.getName())
            .build();
        // The cast holds only while Gradle's own SLF4J binding serves LoggerFactory; with any
        // other binding it throws ClassCastException. logLevel is read here, so main must set it
        // before it calls configure.
        final OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        ((OutputEventRenderer) logging.getOutputEventListener()).configure(logLevel);
        logging.setLevel(logLevel);
        // A given property overrides one from gradle.properties: x=1 in the file and -Px=2 on the
        // command line give 2.
        final Map<String, String> allProperties = new LinkedHashMap<>(loadProperties(new File(sampleDir, "gradle.properties")));
        allProperties.putAll(properties);
        // Set before any plugin is applied, so the plugins and build.gradle can read them while
        // they are being applied.
        allProperties.forEach((key, value) -> project.getExtensions().getExtraProperties().set(key, value));

        // Order as a build script has it: the Android plugin, then this plugin, then the sample's
        // script with both already in place.
        project.getPluginManager().apply("com.android.application");
        project.getPluginManager().apply(PLUGIN_ID);
        project.apply(Collections.singletonMap("from", new File(sampleDir, "build.gradle")));

        // Gradle's evaluation steps, in Gradle's order. Callbacks registered with afterEvaluate
        // run only at the broadcast below, so whatever they register is missing until then.
        final ProjectStateInternal state = project.getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        state.toAfterEvaluate();
        project.getProjectEvaluationBroadcaster().afterEvaluate(project, state);
        state.configured();
        // A failure recorded during evaluation is thrown here, rather than turning up later inside
        // a task.
        state.rethrowFailure();
        ExampleAsmTransform.register(project);
        return new ExampleBuild(project);
    }

    /**
     * Copies the sample example/NAME into dir, so that a test builds it without touching the
     * original, and returns the copy.
     */
    public static File copySample(final String name, final File dir) throws IOException {
        final File copy = new File(dir, name);
        // Skips every file or folder named build, at any depth, so the copy starts without the
        // outputs of earlier runs. "example" is resolved against the working directory.
        org.apache.commons.io.FileUtils.copyDirectory(new File("example", name), copy,
            file -> !file.getName().equals("build"));
        return copy;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The events of the tasks run so far, as the build services were told of them.
     */
    public List<TaskFinishEvent> getFinishedTasks() {
        return finishedTasks;
    }

    /**
     * Each variant, with the tasks the plugin registered for it.
     */
    public Map<String, TreeSet<String>> pluginTasksByVariant() {
        // Sorted map and sets, so variants and their tasks are listed in the same order on every
        // run.
        final Map<String, TreeSet<String>> tasks = new TreeMap<>();
        final List<String> variants = new ArrayList<>();
        for (final ApplicationVariant variant : project.getExtensions().getByType(AppExtension.class).getApplicationVariants()) {
            variants.add(variant.getName());
            tasks.put(variant.getName(), new TreeSet<>());
        }
        // The longest variant name first, so freeRelease is not taken for release.
        variants.sort((a, b) -> b.length() - a.length());
        for (final String name : project.getTasks().getNames()) {
            // A task counts as the plugin's when it is a GradleTask, or when it is the transform
            // task AGP made for the Swazzle transform.
            final boolean isPluginTask = project.getTasks().withType(GradleTask.class).getNames().contains(name)
                || name.startsWith("transformClassesWithSwazzleFor");
            if (!isPluginTask) {
                continue;
            }
            // The first variant name that the task name ends with takes the task; a task that ends
            // in none is listed under no variant.
            for (final String variant : variants) {
                if (name.endsWith(StringUtils.capitalize(variant))) {
                    tasks.get(variant).add(name);
                    break;
                }
            }
        }
        return tasks;
    }

    /**
     * Runs the task's actions and tells the build services of its end. Returns the failure,
     * wrapped as Gradle wraps it, or null when it succeeded.
     */
    public Throwable run(final String taskName) {
        // An unknown name throws here, before any event is sent, instead of being returned as the
        // failure.
        final Task task = project.getTasks().getByName(taskName);
        // Gradle resolves a task's dependencies when it builds the task graph, before it runs.
        // Only the named tasks run here, so a dependency that can't be made (AGP's minify tasks
        // need an Android SDK) is reported and left out.
        try {
            // This only resolves the dependencies; none of them runs.
            task.getTaskDependencies().getDependencies(task);
        } catch (RuntimeException e) {
            System.out.println("Dependencies of " + taskName + " left out: " + e.getCause());
        }
        final long start = System.currentTimeMillis();
        Throwable failure = null;
        try {
            if (task instanceof TransformTask) {
                // AGP's transform task needs a compiler and an SDK: the example plays its part.
                ExampleTransform.runSample(this, (TransformTask) task);
            } else {
                // Actions run in order; the first one that throws stops the rest.
                for (final Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
            }
        } catch (RuntimeException | Error e) {
            // Action.execute can throw no checked exception, so these two types cover every
            // failure.
            failure = new TaskExecutionException(task, e);
        }
        final long end = System.currentTimeMillis();
        final TaskOperationResult result = failure == null
            ? new DefaultTaskSuccessResult(start, end, false, false, TaskExecutionDetails.unsupported())
            : new DefaultTaskFailureResult(start, end,
            Collections.singletonList(DefaultFailure.fromThrowable(failure)), TaskExecutionDetails.unsupported());
        final String path = task.getPath();
        final OperationIdentifier id = new OperationIdentifier(nextOperationId++);
        final TaskFinishEvent event = new DefaultTaskFinishEvent(end, "Task " + path,
            new DefaultTaskOperationDescriptor(
                new DefaultTaskDescriptor(id, path, path, "Task " + path, null, Collections.emptySet(), null),
                null, path),
            result);
        // Recorded before the listeners hear of it, so the event is kept even when a listener
        // throws; that exception then leaves run unwrapped.
        finishedTasks.add(event);
        // Listeners are told in registration order. Services that listen to nothing are still
        // fetched here.
        for (final BuildServiceRegistration<?, ?> registration : project.getGradle().getSharedServices().getRegistrations()) {
            final Object service = registration.getService().get();
            if (service instanceof OperationCompletionListener) {
                ((OperationCompletionListener) service).onFinish(event);
            }
        }
        return failure;
    }

    /**
     * Ends the build: closes every build service that was made. The first failure a service
     * throws is rethrown once all are closed.
     */
    @Override
    public void close() throws Exception {
        Exception failure = null;
        for (final BuildServiceRegistration<?, ?> registration : project.getGradle().getSharedServices().getRegistrations()) {
            final Object service = registration.getService().get();
            if (service instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) service).close();
                } catch (Exception e) {
                    // Only the first failure is kept; later ones are dropped once every service
                    // has been closed.
                    failure = failure == null ? e : failure;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static Map<String, String> loadProperties(final File file) throws IOException {
        final Map<String, String> map = new LinkedHashMap<>();
        // A sample without gradle.properties gives an empty map, not an error.
        if (file.exists()) {
            final Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            properties.stringPropertyNames().forEach(name -> map.put(name, properties.getProperty(name)));
        }
        return map;
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ExampleBuild SAMPLE_DIR [-Pkey=value ...] [--info | --debug] [task ...]");
            System.exit(2);
        }
        final Map<String, String> properties = new LinkedHashMap<>();
        final List<String> tasks = new ArrayList<>();
        // args[0] is always the sample folder; options and tasks start at args[1].
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--info") || args[i].equals("--debug")) {
                // "--debug" becomes DEBUG. When both flags are given, the later one wins.
                logLevel = LogLevel.valueOf(args[i].substring(2).toUpperCase());
            } else if (args[i].startsWith("-P") && args[i].contains("=")) {
                // Splits at the first '=': -Pa=b=c sets a to b=c. An argument such as -Pa with no
                // '=' is taken as a task name.
                properties.put(args[i].substring(2, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                tasks.add(args[i]);
            }
        }
        final List<Throwable> failures = new ArrayList<>();
        try (ExampleBuild build = configure(new File(args[0]).getAbsoluteFile(), properties)) {
            // With no task given, the plugin's tasks are listed per variant instead.
            if (tasks.isEmpty()) {
                build.pluginTasksByVariant().forEach((variant, names) -> {
                    System.out.println(variant);
                    names.forEach(name -> System.out.println("    " + name));
                });
            }
            for (final String task : tasks) {
                System.out.println("> Task " + task);
                final Throwable failure = build.run(task);
                if (failure != null) {
                    failures.add(failure);
                    // As with Gradle without --continue, no task runs after one has failed.
                    break;
                }
            }
        } catch (Exception e) {
            failures.add(e);
        }
        for (final Throwable failure : failures) {
            System.out.println("BUILD FAILED: " + failure);
            failure.printStackTrace();
        }
        // Exit code 1 on any failure, 2 when no sample folder is given, 0 on success.
        if (!failures.isEmpty()) {
            System.exit(1);
        }
        System.out.println("BUILD SUCCESSFUL");
        System.exit(0);
    }
}
