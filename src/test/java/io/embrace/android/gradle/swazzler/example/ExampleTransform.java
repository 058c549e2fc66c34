package io.embrace.android.gradle.swazzler.example;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.android.build.gradle.internal.pipeline.TransformTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.gradle.api.logging.LoggingManager;
import org.gradle.workers.WorkerExecutor;

/**
 * Plays AGP's part for a transform of the Transform API, as its transformClassesWith&lt;Name&gt;For&lt;Variant&gt;
 * task does: it hands the transform registered in AppExtension.getTransforms() the variant's
 * classes, a class folder and jars, each with the status AGP would give it, and the task's output
 * folder (intermediates/transforms/&lt;Name&gt;/&lt;variant&gt;), laid out by AGP's IntermediateFolderUtils.
 * No compiler or Android SDK can be had here, so the classes are the ones given.
 */
public final class ExampleTransform {

    private ExampleTransform() {
    }

    /**
     * A class folder, named by its folder, with the files changed since the last run.
     */
    public static DirectoryInput directory(final File dir, final Map<File, Status> changedFiles) {
        // changedFiles matters only to an incremental run; runSample passes an empty map.
        return new Folder(dir, changedFiles);
    }

    /**
     * A jar of a library, named by its file, with its status since the last run.
     */
    public static JarInput jar(final File jar, final Status status) {
        return new Jar(jar, status);
    }

    /**
     * Runs the transform of the task (transformClassesWithSwazzleForPaidDebug, say) over the
     * inputs, and returns each input's output by its name.
     */
    public static Map<String, File> run(final ExampleBuild build, final String taskName, final boolean incremental,
        final List<QualifiedContent> inputs) throws IOException, InterruptedException, TransformException {
        // Throws ClassCastException unless the named task is AGP's TransformTask.
        final TransformTask task = (TransformTask) build.getProject().getTasks().getByName(taskName);
        Transform transform = null;
        // The task name holds the transform's name, so Swazzle matches
        // transformClassesWithSwazzleForPaidDebug. When several match, the last one wins; when
        // none does, transform stays null and the next statement throws NullPointerException.
        for (final Transform registered : build.getProject().getExtensions().getByType(AppExtension.class).getTransforms()) {
            if (taskName.startsWith("transformClassesWith" + registered.getName() + "For")) {
                transform = registered;
            }
        }
        // For that task the root is build/intermediates/transforms/Swazzle/paidDebug.
        final IntermediateFolderUtils folder = new IntermediateFolderUtils(
            new File(task.getProject().getBuildDir(), "intermediates/transforms/" + transform.getName() + "/" + task.getVariantName()),
            TransformManager.CONTENT_CLASS, TransformManager.SCOPE_FULL_PROJECT, false);
        final TransformOutputProvider outputProvider = new TransformOutputProvider() {
            @Override
            public void deleteAll() throws IOException {
                // Clears the whole output root, and every input's output with it.
                com.android.utils.FileUtils.cleanOutputDir(folder.getRootFolder());
            }

            @Override
            public File getContentLocation(final String name, final Set<QualifiedContent.ContentType> types,
                final Set<? super QualifiedContent.Scope> scopes, final Format format) {
                // The same call later finds each input's output, so what the transform writes is
                // where run looks for it.
                return folder.getContentLocation(name, types, scopes, format);
            }
        };
        final List<JarInput> jars = new ArrayList<>();
        final List<DirectoryInput> dirs = new ArrayList<>();
        // Every input that is not a JarInput must be a DirectoryInput, or the cast throws
        // ClassCastException.
        for (final QualifiedContent input : inputs) {
            if (input instanceof JarInput) {
                jars.add((JarInput) input);
            } else {
                dirs.add((DirectoryInput) input);
            }
        }
        // All inputs go into a single TransformInput.
        final TransformInput transformInput = new TransformInput() {
            @Override
            public Collection<JarInput> getJarInputs() {
                return jars;
            }

            @Override
            public Collection<DirectoryInput> getDirectoryInputs() {
                return dirs;
            }
        };
        transform.transform(new TransformInvocationBuilder(new TaskContext(task))
            .addInputs(Collections.singletonList(transformInput))
            .addOutputProvider(outputProvider)
            .setIncrementalMode(incremental)
            .build());
        // Saved after the transform, so the locations it handed out are recorded in the folder.
        folder.save();
        final Map<String, File> outputs = new LinkedHashMap<>();
        // Keyed by file name: two inputs with the same file name, two classes.jar say, leave only
        // the later one's output.
        for (final QualifiedContent input : inputs) {
            // Asked with the input's own name, types and scopes, so this finds an output that the
            // transform asked for in the same way.
            outputs.put(input.getName(), folder.getContentLocation(input.getName(), input.getContentTypes(),
                input.getScopes(), input instanceof JarInput ? Format.JAR : Format.DIRECTORY));
        }
        return outputs;
    }

    /**
     * Plays AGP's transform task for the sample: compiles its src/main/java against the Android
     * stand-ins and the variant's runtime classpath, as ExampleAsmTransform does, hands the
     * transform that class folder and each jar of the classpath, all added, and prints each class
     * swazzled or unchanged.
     */
    static void runSample(final ExampleBuild build, final TransformTask task) {
        final Project project = build.getProject();
        // Deleted first, so classes from an earlier run never reach the transform.
        final File out = new File(project.getBuildDir(), "transform-inputs/" + task.getVariantName());
        try {
            FileUtils.deleteDirectory(out);
            // The variant's runtime classpath: paidDebug reads paidDebugRuntimeClasspath.
            final List<File> jars = new ArrayList<>(
                project.getConfigurations().getByName(task.getVariantName() + "RuntimeClasspath").getFiles());
            final List<File> classpath = new ArrayList<>(jars);
            // The stubs are compiled first, against the jars, and the sources are then compiled
            // against both.
            classpath.add(ExampleAsmTransform.compile(new File("stubs/android"), new File(out, "stubs"), jars));
            final File classes = ExampleAsmTransform.compile(new File(project.getProjectDir(), "src/main/java"),
                new File(out, "classes"), classpath);
            final List<QualifiedContent> inputs = new ArrayList<>();
            // No changed files, and every jar ADDED, because the run below is not incremental.
            inputs.add(directory(classes, Collections.emptyMap()));
            jars.forEach(jar -> inputs.add(jar(jar, Status.ADDED)));
            final Map<String, File> outputs = run(build, task.getName(), false, inputs);

            // The output is looked up by the folder's own name, the same key that run uses.
            ExampleAsmTransform.report(classes, outputs.get(classes.getName()), true);
            for (final File jar : jars) {
                ExampleAsmTransform.report(jar, outputs.get(jar.getName()), false);
            }
        } catch (IOException | InterruptedException | TransformException e) {
            // Made unchecked, so ExampleBuild.run catches it and wraps it as a task failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * What AGP's task tells the transform of itself.
     */
    private static final class TaskContext implements Context {

        private final TransformTask task;

        TaskContext(final TransformTask task) {
            this.task = task;
        }

        @Override
        public LoggingManager getLogging() {
            return task.getLogging();
        }

        @Override
        public File getTemporaryDir() {
            return task.getTemporaryDir();
        }

        @Override
        public String getPath() {
            return task.getPath();
        }

        @Override
        public String getProjectName() {
            return task.getProject().getName();
        }

        @Override
        public String getVariantName() {
            return task.getVariantName();
        }

        @Override
        public WorkerExecutor getWorkerExecutor() {
            // No worker executor exists here, so a transform that asks for one gets null.
            return null;
        }
    }

    /**
     * A jar or a class folder of the app's classes, as AGP hands them over, named by its file.
     */
    private abstract static class Input implements QualifiedContent {

        private final File file;

        Input(final File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<ContentType> getContentTypes() {
            return TransformManager.CONTENT_CLASS;
        }
    }

    private static final class Jar extends Input implements JarInput {

        private final Status status;

        Jar(final File file, final Status status) {
            super(file);
            this.status = status;
        }

        @Override
        public Set<? super Scope> getScopes() {
            // Jars count as external libraries and the class folder as the project, both inside
            // the SCOPE_FULL_PROJECT that the output folder was made with.
            return Collections.singleton(Scope.EXTERNAL_LIBRARIES);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final class Folder extends Input implements DirectoryInput {

        private final Map<File, Status> changedFiles;

        Folder(final File file, final Map<File, Status> changedFiles) {
            super(file);
            this.changedFiles = changedFiles;
        }

        @Override
        public Set<? super Scope> getScopes() {
            return Collections.singleton(Scope.PROJECT);
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return changedFiles;
        }
    }
}
