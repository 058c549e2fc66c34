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
        build = ExampleBuild.configure(sample, Map.of("embrace.baseUrl", "http://127.0.0.1:" + store.port()));
    }

    @AfterEach
    void close() throws Exception {
        build.close();
        store.stop();
    }

    @Test
    void bundleAndSourceMapAreUploadedAsGzippedJson() throws Exception {
        assertFalse(build.getProject().getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));
        for (final String task : new String[] {"bundleReleaseJsAndAssets", "copyReleaseBundledJs", "embraceRNSourcemapGeneratorForRelease"}) {
            assertNull(build.run(task));
        }
        try (Stream<Path> files = Files.walk(tempDir.toPath().resolve("store").resolve("abcde"))) {
            final Path stored = files.filter(path -> path.endsWith("sourcemap/sourcemap.json")).findFirst().orElseThrow();
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(stored.toFile()))) {
                final JSONObject json = (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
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
            assertNull(build.run(task));
        }
        assertFalse(new File(sample, "build/outputs/embrace/debug").exists());
        assertFalse(new File(sample, "build/outputs/embrace/release").exists());
        assertTrue(new File(sample, "build/generated/sourcemaps/react/debug/index.android.bundle.map").exists());
        assertFalse(Files.exists(tempDir.toPath().resolve("store").resolve("abcde")));
    }
}
