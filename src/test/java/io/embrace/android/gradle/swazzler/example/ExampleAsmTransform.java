/*
 * Registers one task per main component. When the task runs, it compiles sources, builds a class
 * hierarchy resolver over the compiled classes and the runtime classpath, and sends the project
 * classes and each dependency jar through separate AsmInstrumentationManager instances with the
 * matching registered visitors. report then compares each input with its instrumented output byte
 * for byte. Everything for a variant lives under build/asm/<variant>, which is wiped first, so
 * each run starts from nothing.
 */
package io.embrace.android.gradle.swazzler.example;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import com.android.build.api.component.impl.ComponentImpl;
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager;
import com.android.build.gradle.internal.instrumentation.ClassesDataCache;
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver;
import com.android.build.gradle.internal.plugins.BasePlugin;
import com.android.build.gradle.internal.variant.ComponentInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;

/**
 * Plays AGP's part in ASM instrumentation, which AGP's transform&lt;Variant&gt;ClassesWithAsm (it needs
 * an Android SDK) and its transform of dependency jars do in a real build: for each variant the task
 * instrument&lt;Variant&gt;ClassesWithAsm compiles the sample's src/main/java against the Android
 * stand-ins in stubs/android and the variant's runtime classpath, then hands the classes, and each
 * jar of that classpath, through the class visitor factories registered with AGP for the variant,
 * with AGP's own AsmInstrumentationManager. It writes build/asm/&lt;variant&gt;/javac (the compiled classes),
 * classes and jars (what the instrumentation gave), and prints what changed.
 */
final class ExampleAsmTransform {

    private ExampleAsmTransform() {
    }

    static void register(final Project project) {
        // Takes the first applied Android base plugin; with none, next() throws
        // NoSuchElementException while tasks are being registered.
        final BasePlugin<?, ?, ?, ?> android = project.getPlugins().withType(BasePlugin.class).iterator().next();
        for (final ComponentInfo<?, ?> info : android.getVariantManager().getMainComponents()) {
            final ComponentImpl variant = info.getVariant();
            // The task name is built from the capitalized variant name, e.g. freeDebug gives
            // instrumentFreeDebugClassesWithAsm.
            project.getTasks().register("instrument" + StringUtils.capitalize(variant.getName()) + "ClassesWithAsm",
                task -> task.doLast(t -> {
                    try {
                        // The work runs in doLast, at execution time; the IOException is wrapped
                        // because a Gradle Action cannot throw checked exceptions.
                        instrument(project, variant);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }));
        }
    }

    private static void instrument(final Project project, final ComponentImpl variant) throws IOException {
        final File out = new File(project.getBuildDir(), "asm/" + variant.getName());
        // Clears the last run's outputs so report never compares against stale class files.
        FileUtils.deleteDirectory(out);
        // The resolved runtime classpath serves three roles: compile classpath, dependency sources
        // for the resolver, and the jars to instrument.
        final List<File> jars = new ArrayList<>(
            project.getConfigurations().getByName(variant.getName() + "RuntimeClasspath").getFiles());
        // stubs/android is resolved against the working directory, not the project; it is compiled
        // first so the sources can be compiled against it.
        final File stubs = compile(new File("stubs/android"), new File(out, "stubs"), jars);
        final List<File> classpath = new ArrayList<>(jars);
        classpath.add(stubs);
        final File classes = compile(new File(project.getProjectDir(), "src/main/java"), new File(out, "javac"), classpath);

        // One cache backs the resolver for both managers and is closed after both finish.
        try (ClassesDataCache cache = new ClassesDataCache()) {
            // The resolver sees both the freshly compiled classes and every classpath entry, so
            // visitors can look up supertypes from either side.
            final ClassesHierarchyResolver resolver = new ClassesHierarchyResolver.Builder(cache)
                .addProjectSources(classes).addDependenciesSources(classpath).build();
            // Project classes use the visitors registered for project classes, and the jars below
            // use those registered for dependencies, with the same ASM API version and frame mode.
            try (AsmInstrumentationManager manager = new AsmInstrumentationManager(
                variant.getRegisteredProjectClassesVisitors(), variant.getAsmApiVersion(), resolver,
                variant.getAsmFramesComputationMode(), new ArrayList<>())) {
                manager.instrumentClassesFromDirectoryToDirectory(classes, new File(out, "classes"));
            }
            try (AsmInstrumentationManager manager = new AsmInstrumentationManager(
                variant.getRegisteredDependenciesClassesVisitors(), variant.getAsmApiVersion(), resolver,
                variant.getAsmFramesComputationMode(), new ArrayList<>())) {
                new File(out, "jars").mkdirs();
                for (final File jar : jars) {
                    // Each dependency jar keeps its file name under jars.
                    manager.instrumentClassesFromJarToJar(jar, new File(out, "jars/" + jar.getName()));
                }
            }
        }
        // Project classes are listed one by one; jars show only changed classes and the unchanged
        // count.
        report(classes, new File(out, "classes"), true);
        for (final File jar : jars) {
            report(jar, new File(out, "jars/" + jar.getName()), false);
        }
    }

    static File compile(final File sources, final File into, final Collection<File> classpath) {
        into.mkdirs();
        final List<String> args = new ArrayList<>(Arrays.asList("--release", "11", "-nowarn", "-d", into.getPath(),
            "-cp", classpath.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator))));
        // Everything before the source files is a fixed option, so this count lets javac run only
        // when at least one .java file was added.
        final int options = args.size();
        if (sources.isDirectory()) {
            FileUtils.listFiles(sources, new String[]{"java"}, true).forEach(file -> args.add(file.getPath()));
        }
        // A missing or empty source folder skips javac and still returns the empty output folder;
        // a nonzero javac exit aborts the task.
        if (args.size() > options && ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("The sources in " + sources + " do not compile.");
        }
        return into;
    }

    /**
     * Prints the classes whose bytes the instrumentation changed, each unchanged one too when
     * eachClass, and the count of unchanged ones.
     */
    static void report(final File input, final File output, final boolean eachClass) throws IOException {
        System.out.println("  " + output + ":");
        final Map<String, byte[]> after = classFiles(output);
        int unchanged = 0;
        for (final Map.Entry<String, byte[]> before : classFiles(input).entrySet()) {
            // A class missing from the output is compared against null, counts as not equal, and
            // is printed as swazzled.
            final boolean same = Arrays.equals(before.getValue(), after.get(before.getKey()));
            unchanged += same ? 1 : 0;
            if (!same || eachClass) {
                System.out.println("    " + (same ? "unchanged " : "swazzled  ") + before.getKey());
            }
        }
        System.out.println("    (" + unchanged + " unchanged)");
    }

    /**
     * The class files of a folder or a jar, by path.
     */
    private static Map<String, byte[]> classFiles(final File file) throws IOException {
        // TreeMap sorts by path, so the report lists classes in a stable order.
        final Map<String, byte[]> classes = new TreeMap<>();
        if (file.isDirectory()) {
            for (final File each : FileUtils.listFiles(file, new String[]{"class"}, true)) {
                // Folder keys use the platform separator while jar keys use slashes; in
                // instrument, each call pairs a folder with a folder or a jar with a jar, so the
                // keys line up.
                classes.put(file.toPath().relativize(each.toPath()).toString(), FileUtils.readFileToByteArray(each));
            }
            return classes;
        }
        // Anything that is not a folder is opened as a zip, so a missing file throws here.
        try (ZipFile zip = new ZipFile(file)) {
            for (final ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().endsWith(".class")) {
                    classes.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                }
            }
        }
        return classes;
    }
}
