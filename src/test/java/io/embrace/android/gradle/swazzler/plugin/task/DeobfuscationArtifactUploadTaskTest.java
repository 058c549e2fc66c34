/*
 * Runs the mapping upload task of the app sample against a local SymbolStore and inspects the
 * files the store writes. Mapping files are planted under build/outputs/mapping before
 * configuring. The first test checks that the newer of two mapping files is uploaded. The second
 * checks the error messages for a blank setting, a token the store refuses and a variant with no
 * mapping. Each store is stopped in a finally block, even when an assertion fails.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.stubs.SymbolStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J3: deobfuscationArtifactUploadTask<Variant> uploads the variant's newest mapping file to the
 * symbol store.
 */
class DeobfuscationArtifactUploadTaskTest {

    private static final String APP_ID = "abcde";
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @TempDir
    File tempDir;

    @Test
    void newestMappingFileIsStored() throws Exception {
        // The store writes under tempDir/store, beside the sample copy, and is read only after the
        // build is closed and the store stopped.
        final SymbolStore store = SymbolStore.start(0, APP_ID, TOKEN, tempDir.toPath().resolve("store"));
        final File sample = ExampleBuild.copySample("app", tempDir);
        // R8 leaves it under the variant's name; an older one sits at the pre-3.6 flavor/build type path.
        mapping(sample, "free/release", "old mapping").setLastModified(System.currentTimeMillis() - 60_000);
        mapping(sample, "freeRelease", "new mapping");
        try (ExampleBuild build = ExampleBuild.configure(sample, baseUrl(store))) {
            assertNull(build.run("deobfuscationArtifactUploadTaskFreeRelease"));
        } finally {
            store.stop();
        }
        // Stored files sit under the appId directory; the mapping is found by the end of its path
        // rather than by a fixed location.
        try (Stream<Path> files = Files.walk(tempDir.toPath().resolve("store").resolve(APP_ID))) {
            final Path stored = files.filter(path -> path.endsWith("mapping/mapping.txt")).findFirst().orElseThrow();
            assertEquals("new mapping", Files.readString(stored));
        }
    }

    @Test
    void uploadFailsOnMissingSettingsWrongTokenAndNoMappingFile() throws Exception {
        // The store is started with a token other than TOKEN, so the token the build sends is
        // refused.
        final SymbolStore store = SymbolStore.start(0, APP_ID, "ffffffffffffffffffffffffffffffff", tempDir.toPath().resolve("store"));
        try {
            // Each setting is blanked in its own copy, under tempDir/appId and tempDir/apiToken.
            for (final String setting : new String[] {"appId", "apiToken"}) {
                final File sample = ExampleBuild.copySample("app", new File(tempDir, setting));
                // A value of a single space is expected to count as not set.
                Files.write(new File(sample, "build.gradle").toPath(), ("\nembrace." + setting + " = ' '\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                mapping(sample, "paidRelease", "mapping");
                try (ExampleBuild build = ExampleBuild.configure(sample, baseUrl(store))) {
                    // run returns the failure, and its direct cause holds the not-set message.
                    assertEquals(setting.equals("appId") ? PluginErrorMessages.getNotSetAppIdError()
                        : PluginErrorMessages.getNotSetApiTokenError(), build.run("deobfuscationArtifactUploadTaskPaidRelease").getCause().getMessage());
                }
            }

            // A copy straight in tempDir with both settings untouched, so the failure comes from
            // the store's refusal.
            final File sample = ExampleBuild.copySample("app", tempDir);
            mapping(sample, "paidRelease", "mapping");
            try (ExampleBuild build = ExampleBuild.configure(sample, baseUrl(store))) {
                // The refusal message sits one level deeper than the not-set messages.
                assertEquals(PluginErrorMessages.getInvalidApiTokenError(APP_ID, TOKEN),
                    build.run("deobfuscationArtifactUploadTaskPaidRelease").getCause().getCause().getMessage());
                // Only paidRelease got a mapping file in this copy, so freeRelease has nothing to
                // upload.
                assertTrue(build.run("deobfuscationArtifactUploadTaskFreeRelease").getCause().getCause().getMessage()
                    .startsWith("Could not find deobfuscation symbol mapping artifact"));
            }
        } finally {
            store.stop();
        }
    }

    private static File mapping(final File sample, final String dir, final String text) throws Exception {
        final File file = new File(sample, "build/outputs/mapping/" + dir + "/mapping.txt");
        // Creates the variant folder so the write below has a parent.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static Map<String, String> baseUrl(final SymbolStore store) {
        // The store listens on the loopback address at the port it reported.
        return Map.of("embrace.baseUrl", "http://127.0.0.1:" + store.port());
    }
}
