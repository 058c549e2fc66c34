/*
 * The constructor maps every class in the transform's directory and jar inputs to its superclass
 * and interfaces; swazzle then handles one class at a time from that map. Framework classes are
 * added from the boot classpath only when a lookup first misses, and only once. A class already in
 * the map keeps its first entry, so input classes win over boot classpath copies, and an earlier
 * input wins over a later one.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.Directive;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassVisitor;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleMatcher;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;

/**
 * Swazzles the classes of one transform with the rules of the swazzle manifest that match them:
 * by a class's own name, its superclasses and its interfaces. Those are read from the classes of
 * the transform's inputs and, for the framework's classes, from the boot classpath. The rules and
 * their instrumentation are the ASM path's: SwazzleMatcher and SwazzleClassVisitor.
 */
final class ClassSwazzler {

    static final String CLASS_FILE_SUFFIX = ".class";

    private static final Logger logger = Logger.newLogger(ClassSwazzler.class);

    private final SwazzleManifest manifest;
    private final SwazzlerConfiguration config;
    private final AppExtension androidExtension;
    /**
     * Each class's superclass (first) and interfaces, by internal name.
     */
    private final Map<String, String[]> supertypes = new HashMap<>();
    /**
     * Set before the boot classpath is read, so it is read at most once, even when that read
     * fails.
     */
    private boolean bootClasspathRead;

    /**
     * Reads all inputs up front; an IOException from any directory walk or jar stops construction.
     */
    ClassSwazzler(final SwazzleManifest manifest, final SwazzlerConfiguration config,
        final Collection<TransformInput> inputs, final AppExtension androidExtension) throws IOException {
        this.manifest = manifest;
        this.config = config;
        this.androidExtension = androidExtension;
        for (final TransformInput input : inputs) {
            for (final DirectoryInput directoryInput : input.getDirectoryInputs()) {
                readDirectory(directoryInput.getFile());
            }
            for (final JarInput jarInput : input.getJarInputs()) {
                readJar(jarInput.getFile());
            }
        }
    }

    /**
     * The class swazzled, or null when it is on the class skip list or no rule matches it.
     */
    byte[] swazzle(final byte[] classBytes) {
        final ClassReader reader = new ClassReader(classBytes);
        // Class names here are ASM's internal, slash-separated names.
        if (config.shouldSkipSwazzlingClass(reader.getClassName())) {
            return null;
        }
        final List<String> superclasses = new ArrayList<>();
        final Set<String> interfaces = new LinkedHashSet<>();
        // Starts with the class's own interfaces; the loop below adds each superclass's interfaces
        // to the end.
        final Deque<String> pendingInterfaces = new ArrayDeque<>(List.of(reader.getInterfaces()));
        String superclass = reader.getSuperName();
        // Climbs the superclasses until one has a null superclass or is unknown; an unknown one is
        // still listed. For example, A extends B extends java/lang/Object, with no boot classpath,
        // gives [B, java/lang/Object], stopping when Object has no entry.
        while (superclass != null) {
            superclasses.add(superclass);
            final String[] types = getSupertypes(superclass);
            if (types == null) {
                break;
            }
            // Index 0 holds the superclass, so only the entries from index 1 on, the interfaces,
            // are queued.
            pendingInterfaces.addAll(List.of(types).subList(1, types.length));
            superclass = types[0];
        }
        // Goes breadth-first over the interfaces, and the set drops repeats, so a shared
        // super-interface is expanded once and cycles end. With A implements I, B implements J and
        // J extends K, the result is [I, J, K].
        while (!pendingInterfaces.isEmpty()) {
            final String name = pendingInterfaces.pop();
            if (interfaces.add(name)) {
                final String[] types = getSupertypes(name);
                if (types != null) {
                    pendingInterfaces.addAll(List.of(types).subList(1, types.length));
                }
            }
        }
        // An empty match returns null rather than unchanged bytes; otherwise the directives go to
        // the visitor with the manifest's method suffix.
        final List<Directive> directives = SwazzleMatcher.match(manifest, reader.getClassName(), superclasses, interfaces);
        return directives.isEmpty() ? null
            : SwazzleClassVisitor.swazzle(classBytes, directives, manifest.getMethodSuffix());
    }

    private String[] getSupertypes(final String internalName) {
        // Only a miss starts the boot classpath read, so a class known from the inputs never
        // causes it.
        if (!supertypes.containsKey(internalName) && !bootClasspathRead) {
            bootClasspathRead = true;
            List<File> bootClasspath;
            try {
                bootClasspath = androidExtension.getBootClasspath();
            } catch (RuntimeException e) {
                // AGP finds no SDK, so it has no boot classpath to give.
                logger.warn("The boot classpath can't be had, so the framework's classes are not looked at: " + e);
                // With no boot classpath, lookups of framework classes return null and the climb
                // stops there.
                bootClasspath = Collections.emptyList();
            }
            for (final File jar : bootClasspath) {
                try {
                    readJar(jar);
                } catch (IOException e) {
                    // Wrapped in an unchecked exception because this method declares no
                    // IOException.
                    throw new IllegalStateException("Can't read the boot classpath jar " + jar, e);
                }
            }
        }
        return supertypes.get(internalName);
    }

    private void readDirectory(final File dir) throws IOException {
        if (!dir.isDirectory()) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // The cast lets a for-each run over the stream's iterator inside the try that closes
            // the walk.
            for (final Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file) && file.toString().endsWith(CLASS_FILE_SUFFIX)) {
                    readClass(Files.readAllBytes(file));
                }
            }
        }
    }

    private void readJar(final File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        try (ZipFile jar = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(CLASS_FILE_SUFFIX)) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        readClass(in.readAllBytes());
                    }
                }
            }
        }
    }

    private void readClass(final byte[] bytes) {
        final ClassReader reader = new ClassReader(bytes);
        final String[] interfaces = reader.getInterfaces();
        // Puts the superclass at index 0 and the interfaces after it. For C extends B implements
        // I, J the entry is [B, I, J]; for java/lang/Object it is [null].
        final String[] types = new String[interfaces.length + 1];
        types[0] = reader.getSuperName();
        System.arraycopy(interfaces, 0, types, 1, interfaces.length);
        supertypes.putIfAbsent(reader.getClassName(), types);
    }
}
