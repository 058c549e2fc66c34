/*
 * Checks the build data the plugin posts to a local SymbolStore. A build should produce two posts,
 * static data then dynamic data, joined by one metadataRequestId, and no posts at all when
 * collection is disabled. One store is started for the whole class in storeDir and stopped after
 * all tests. Each test runs three tasks of the failing sample through build(). posts() then reads
 * and deletes the store's build-data files, so the next test starts with an empty directory.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.stubs.SymbolStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J9: the build telemetry the plugin posts to the symbol store stand-in, for a build of the
 * failing sample. One store for the class: the plugin keeps the first base URL for the JVM's life.
 */
class BuildTelemetryTest {

    @TempDir
    static Path storeDir;

    @TempDir
    File tempDir;

    private static SymbolStore store;

    @BeforeAll
    static void startStore() throws Exception {
        // The port the store actually listens on is read back through store.port() when each
        // build's base URL is made.
        store = SymbolStore.start(0, "abcde", "0123456789abcdef0123456789abcdef", storeDir);
    }

    @AfterAll
    static void stopStore() {
        store.stop();
    }

    @Test
    void staticAndDynamicDataNameTheTasksTheirVariantsTimesAndResultsAndTheFailure() throws Exception {
        build(Map.of("embrace.testingCheckpoints", "true"));
        final List<JsonObject> posts = posts();
        // The first post holds the static data with the appId; the second holds the dynamic data.
        assertEquals(2, posts.size());
        final JsonObject staticData = posts.get(0);
        final JsonObject dynamicData = posts.get(1);
        assertEquals("abcde", staticData.get("appId").getAsString());
        // A shared metadataRequestId is what ties the two posts to one build.
        assertEquals(staticData.get("metadataRequestId"), dynamicData.get("metadataRequestId"));
        assertTrue(dynamicData.get("isTest").getAsBoolean());
        // failingTask fails in every build here, which the dynamic data must report.
        assertTrue(dynamicData.get("hasTaskFailed").getAsBoolean());
        // The two entries are the two injectEmbraceResources runs; index 1 is the second, the
        // Release run. Its key is the task name without the variant, which is recorded in its own
        // field.
        assertEquals(2, dynamicData.getAsJsonArray("tasks").size());
        final JsonObject task = dynamicData.getAsJsonArray("tasks").get(1).getAsJsonObject();
        assertEquals("injectEmbraceResources", task.get("key").getAsString());
        assertEquals("Release", task.get("variant").getAsString());
        assertEquals("SUCCESS", task.getAsJsonObject("result").get("status").getAsString());
        final long start = task.get("startTime").getAsLong();
        // Times must be positive and ordered: startTime not after endTime, and endTime not after
        // buildFinishedTime.
        assertTrue(start > 0 && start <= task.get("endTime").getAsLong());
        assertTrue(task.get("endTime").getAsLong() <= dynamicData.get("buildFinishedTime").getAsLong());
    }

    @Test
    void nothingIsPostedWithCollectionOff() throws Exception {
        build(Map.of("embrace.disableCollectBuildData", "true"));
        // With collection off the build-data directory is never created or stays empty, so posts()
        // returns an empty list.
        assertTrue(posts().isEmpty());
    }

    private void build(final Map<String, String> properties) throws Exception {
        final Map<String, String> all = new HashMap<>(properties);
        // The store listens on the loopback address at the port it reported.
        all.put("embrace.baseUrl", "http://127.0.0.1:" + store.port());
        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("failing", tempDir), all)) {
            assertNull(build.run("injectEmbraceResourcesDebug"));
            assertNull(build.run("injectEmbraceResourcesRelease"));
            // run returns the failure instead of throwing, so a failing task is asserted with
            // assertNotNull.
            assertNotNull(build.run("failingTask"));
        }
    }

    /**
     * The posts the store holds, oldest first, and removes them.
     */
    private static List<JsonObject> posts() throws Exception {
        final Path dir = storeDir.resolve("build-data");
        // Before anything has been posted the directory may not exist at all, and an empty list
        // stands for no posts.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Files are ordered by the number before the first dash, compared as integers; as text
            // 10 would sort before 2.
            final List<Path> sorted = files.sorted((a, b) -> Integer.compare(number(a), number(b))).collect(Collectors.toList());
            final List<JsonObject> posts = sorted.stream().map(BuildTelemetryTest::read).collect(Collectors.toList());
            // Deleted only after every file has been read, so a parse failure leaves them in
            // place; deleting them keeps the next test from seeing this test's posts.
            for (final Path file : sorted) {
                Files.delete(file);
            }
            return posts;
        }
    }

    private static int number(final Path file) {
        // For a name like 12-a the part before the first dash, 12, is the sequence number; a name
        // that does not start with digits throws NumberFormatException.
        return Integer.parseInt(file.getFileName().toString().split("-")[0]);
    }

    private static JsonObject read(final Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (Exception e) {
            // Checked exceptions are wrapped so read can serve as a stream map function.
            throw new IllegalStateException(e);
        }
    }
}
