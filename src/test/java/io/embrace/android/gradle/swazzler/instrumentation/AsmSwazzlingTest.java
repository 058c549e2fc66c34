/*
 * Copies the asm sample, runs its debug and release ASM instrumentation tasks through
 * ExampleBuild, then reads the class files each task left under build/asm/<variant>. Debug outputs
 * are parsed with ASM to check that matched methods first call a SwazzleHooks method and then a
 * renamed copy of themselves. Unmatched classes and all release outputs are compared byte for byte
 * with the javac output or the original OkHttp jar. The build is closed, ending its build
 * services, before any output is read.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J7: the asm sample's classes and its OkHttp jar, handed through the factory the plugin registered
 * with AGP, are swazzled where a rule matches, and left byte for byte alone otherwise.
 */
class AsmSwazzlingTest {

    private static final String APP = "io/embrace/sample/asm/";
    private static final String BUILDER = "okhttp3/OkHttpClient$Builder.class";

    @TempDir
    File tempDir;

    @Test
    void swazzlesTheClassesRulesMatchInVariantsWithSwazzlingOn() throws Exception {
        // Working on a copy in the temp folder keeps build outputs out of example/asm.
        final File sample = ExampleBuild.copySample("asm", tempDir);
        final File jar;
        try (ExampleBuild build = ExampleBuild.configure(sample, Collections.emptyMap())) {
            // run returns the wrapped failure, or null on success, so assertNull fails with the
            // task's exception as its value.
            assertNull(build.run("instrumentDebugClassesWithAsm"));
            assertNull(build.run("instrumentReleaseClassesWithAsm"));
            // getSingleFile fails unless the classpath resolves to exactly one file; the release
            // check reads the Builder class from it.
            jar = build.getProject().getConfigurations().getByName("debugRuntimeClasspath").getSingleFile();
        }
        final File debug = new File(sample, "build/asm/debug");
        assertHooked(read(debug, "classes", APP + "FetchCallback.class"), "onResponse", "onOkHttpResponse");
        assertHooked(read(debug, "classes", APP + "RetryingCallback.class"), "onResponse", "onOkHttpResponse");
        assertHooked(read(debug, "jars", BUILDER), "build", "onOkHttpClientBuild");
        // No rule matches the activity; the generated callback's package is on the skip list.
        for (final String name : new String[]{"MainActivity.class", "generated/GeneratedCallback.class"}) {
            assertArrayEquals(read(debug, "javac", APP + name), read(debug, "classes", APP + name));
        }
        // Swazzling is off for release.
        final File release = new File(sample, "build/asm/release");
        for (final String name : new String[]{"MainActivity.class", "FetchCallback.class", "RetryingCallback.class"}) {
            assertArrayEquals(read(release, "javac", APP + name), read(release, "classes", APP + name));
        }
        try (ZipFile original = new ZipFile(jar)) {
            assertArrayEquals(original.getInputStream(original.getEntry(BUILDER)).readAllBytes(), read(release, "jars", BUILDER));
        }
    }

    /**
     * For "jars" this reads an entry of the OkHttp jar copied under the variant's jars folder; any
     * other dir reads the file at dir/name. A missing entry or file throws, failing the test.
     */
    private static byte[] read(final File variant, final String dir, final String name) throws Exception {
        if (dir.equals("jars")) {
            try (ZipFile zip = new ZipFile(new File(variant, "jars/okhttp-4.10.0.jar"))) {
                return zip.getInputStream(zip.getEntry(name)).readAllBytes();
            }
        }
        return Files.readAllBytes(new File(variant, dir + "/" + name).toPath());
    }

    /**
     * The method calls the hook, then its original, renamed with the method suffix.
     */
    private static void assertHooked(final byte[] classFile, final String method, final String hook) {
        final ClassNode node = new ClassNode();
        new ClassReader(classFile).accept(node, 0);
        // get() throws when the class has no method of that name, failing the test.
        final MethodNode swazzled = node.methods.stream().filter(m -> m.name.equals(method)).findFirst().get();
        final MethodInsnNode[] calls = Arrays.stream(swazzled.instructions.toArray())
            .filter(MethodInsnNode.class::isInstance).toArray(MethodInsnNode[]::new);
        // Only the first two calls are checked: the first must be the hook on SwazzleHooks, the
        // second the original under its $swazzle name. A method with fewer than two calls throws
        // here.
        assertEquals("io/embrace/android/sdk/SwazzleHooks." + hook, calls[0].owner + "." + calls[0].name);
        assertEquals(method + "$swazzle", calls[1].name);
        assertTrue(node.methods.stream().anyMatch(m -> m.name.equals(method + "$swazzle")));
    }
}
