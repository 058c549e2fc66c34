/*
 * Runs the React Native sample's bundle, copy and source map tasks and checks what a local
 * SymbolStore receives: one gzipped JSON holding the bundle text and the source map text. Before
 * each test a fresh store is started and the sample is copied and configured; after each test the
 * build and then the store are closed. One test repeats the run in a child JVM with an ASCII
 * default charset over non-ASCII text. Another checks that a debuggable variant and a release
 * without a source map leave no output and upload nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.stubs.SymbolStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J5: embraceRNSourcemapGeneratorFor<Variant>, hooked on React Native's copy<Variant>BundledJs,
 * uploads the JS bundle and its source map to the symbol store; it never fails the build.
 */
class EmbraceRNSourcemapGeneratorTaskTest {

    @TempDir
    File tempDir;

    private SymbolStore store;
    private ExampleBuild build;
    private File sample;

    @BeforeEach
    void configure() throws Exception {
        store = SymbolStore.start(0, "abcde", "0123456789abcdef0123456789abcdef", tempDir.toPath().resolve("store"));
        sample = ExampleBuild.copySample("react-native", tempDir);
        // The build stays open across the whole test and is closed in close().
        build = ExampleBuild.configure(sample, Map.of("embrace.baseUrl", "http://127.0.0.1:" + store.port()));
    }

    @AfterEach
    void close() throws Exception {
        // The build is closed before the store stops.
        build.close();
        store.stop();
    }

    @Test
    void bundleAndSourceMapAreUploadedAsGzippedJson() throws Exception {
        // The generator is not registered at configuration time; it is expected only once the
        // React Native copy task has run, which is why the loop runs it last.
        assertFalse(build.getProject().getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));
        // The order is required: the bundle is built, copied, and only then uploaded.
        for (final String task : new String[] {"bundleReleaseJsAndAssets", "copyReleaseBundledJs", "embraceRNSourcemapGeneratorForRelease"}) {
            assertNull(build.run(task));
        }
        assertUploaded();
    }

    @Test
    void nonAsciiTextIsUploadedAsUtf8WhateverTheBuildMachinesCharset() throws Exception {
        // Both files are edited in place so they hold non-ASCII text; assertUploaded compares the
        // upload with these edited contents.
        for (final String name : new String[] {"js/index.android.bundle", "js/index.android.bundle.map"}) {
            final Path file = new File(sample, name).toPath();
            Files.writeString(file, Files.readString(file).replace("Hello from", "Grüße aus"));
        }
        // A build machine whose locale gives an ASCII default charset, in a JVM of its own.
        final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=US-ASCII", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang.invoke=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            ExampleBuild.class.getName(), sample.getPath(), "-Pembrace.baseUrl=http://127.0.0.1:" + store.port(),
            "bundleReleaseJsAndAssets", "copyReleaseBundledJs", "embraceRNSourcemapGeneratorForRelease").redirectErrorStream(true).start();
        // The child runs ExampleBuild's main with the sample path, a -P base URL and the three
        // task names; its output, with stderr merged in, is read fully before waitFor so a full
        // pipe cannot block it.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the child's output as the message.
        assertEquals(0, process.waitFor(), output);
        // The same check as in the in-process test: the stored text must match the edited files.
        assertUploaded();
    }

    private void assertUploaded() throws Exception {
        // Files.walk throws if the appId directory is missing, so an absent upload fails here.
        try (Stream<Path> files = Files.walk(tempDir.toPath().resolve("store").resolve("abcde"))) {
            final Path stored = files.filter(path -> path.endsWith("sourcemap/sourcemap.json")).findFirst().orElseThrow();
            // The stored file is gzip-compressed, and its bytes are decoded as UTF-8 whatever the
            // JVM's default charset.
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(stored.toFile()))) {
                final JSONObject json = (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The bundle and the map must equal the sample's files character for character.
                assertEquals(Files.readString(new File(sample, "js/index.android.bundle").toPath()), json.get("bundle"));
                assertEquals(Files.readString(new File(sample, "js/index.android.bundle.map").toPath()), json.get("sourcemap"));
            }
        }
    }

    @Test
    void debuggableVariantAndMissingSourceMapUploadNothingAndDoNotFail() throws Exception {
        // The debug bundle and source map are in place, but a debuggable variant is skipped.
        for (final String task : new String[] {"bundleDebugJsAndAssets", "copyDebugBundledJs", "embraceRNSourcemapGeneratorForDebug",
            "copyReleaseBundledJs", "embraceRNSourcemapGeneratorForRelease"}) {
            // Each task succeeds even though nothing is uploaded.
            assertNull(build.run(task));
        }
        // Neither variant may leave an output directory.
        assertFalse(new File(sample, "build/outputs/embrace/debug").exists());
        assertFalse(new File(sample, "build/outputs/embrace/release").exists());
        // The debug source map exists, so the debug skip comes from the variant being debuggable,
        // not from missing input; release has no map because its bundle task was never run.
        assertTrue(new File(sample, "build/generated/sourcemaps/react/debug/index.android.bundle.map").exists());
        // The store must not even have an appId directory.
        assertFalse(Files.exists(tempDir.toPath().resolve("store").resolve("abcde")));
    }
}
