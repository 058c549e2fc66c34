/*
 * Runs ndkUploadTaskRelease on the ndk sample, whose shared objects are built by the sample's
 * make-symbols script, and compares three things. These are the build ids written into
 * ndk_symbols.xml, the files a local SymbolStore holds under store/abcde/ndk/arch, and readelf's
 * notes. runRelease configures, runs the task and decodes the base64 JSON resource. stored and
 * storedFiles read the store's directory, and exec runs bash, gcc, readelf, zip and rm and fails
 * on a non-zero exit, so these tools must be installed.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.stubs.SymbolStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J4: ndkUploadTask<Variant> on the ndk sample against the symbol store stand-in, with the shared
 * objects built by the sample's make-symbols (gcc).
 */
class NdkUploadTaskTest {

    /**
     * The architectures expected as keys of the symbols map.
     */
    private static final Set<String> ARCHS = Set.of("arm64-v8a", "armeabi-v7a");
    /**
     * Names in the resource drop the .sym part: libunity.sym.so becomes libunity.so, and
     * libil2cpp.sym, after the rename below, becomes libil2cpp.so.
     */
    private static final Set<String> LIBRARIES = Set.of("libunity.so", "libil2cpp.so");

    @TempDir
    File tempDir;

    @Test
    void unitySymbolsAreUploadedUnderTheirBuildIdsOnceAndWrittenIntoTheResource() throws Exception {
        final File sample = ExampleBuild.copySample("ndk", tempDir);
        // make-symbols unity builds the symbols under unityLibrary/symbols/arch.
        exec(sample, "bash", "make-symbols", "unity");
        final File arm64 = new File(sample, "unityLibrary/symbols/arm64-v8a");
        // Unity 2018 names its il2cpp symbols libil2cpp.sym.
        final File armeabi = new File(sample, "unityLibrary/symbols/armeabi-v7a");
        // renameTo reports failure by returning false rather than throwing, hence the assertion.
        assertTrue(new File(armeabi, "libil2cpp.sym.so").renameTo(new File(armeabi, "libil2cpp.sym")));
        // Neither a file that is no shared object nor a library without a build id is uploaded.
        Files.writeString(new File(arm64, "notes.txt").toPath(), "not a shared object");
        // Linked with --build-id=none, this shared object has no build id note, so libmain must be
        // missing from the uploaded set.
        exec(sample, "gcc", "-shared", "-fPIC", "-Wl,--build-id=none", "-DLIBRARY=\"none\"", "-o",
            new File(arm64, "libmain.sym.so").getPath(), "src/main/cpp/native-lib.c");
        final SymbolStore store = SymbolStore.start(0, "abcde", "0123456789abcdef0123456789abcdef", tempDir.toPath().resolve("store"));
        try {
            // The result maps architecture to library name to build id.
            final Map<String, Map<String, String>> symbols = runRelease(sample, store, Map.of());
            assertEquals(ARCHS, symbols.keySet());
            // readelf -n prints the note sections, including a Build ID line; the id in the
            // resource must be the one in the ELF file itself.
            final String readelf = exec(sample, "readelf", "-n", new File(arm64, "libunity.sym.so").getPath());
            assertTrue(readelf.contains("Build ID: " + symbols.get("arm64-v8a").get("libunity.so")), readelf);
            for (final String arch : ARCHS) {
                assertEquals(LIBRARIES, symbols.get(arch).keySet());
                // The store names each uploaded file by its build id, so the file names per
                // architecture must equal the ids in the resource.
                assertEquals(new TreeSet<>(symbols.get(arch).values()), stored(arch));
            }
            // The store holds them all now, so the second build uploads none and writes the same ids.
            for (final Path file : storedFiles()) {
                // Setting every modification time to 0 makes any rewrite by the second run
                // visible.
                Files.setLastModifiedTime(file, FileTime.fromMillis(0));
            }
            // The second run must write the same ids.
            assertEquals(symbols, runRelease(sample, store, Map.of()));
            for (final Path file : storedFiles()) {
                // A time still at 0 shows that the file was not uploaded again.
                assertEquals(0, Files.getLastModifiedTime(file).toMillis(), file.toString());
            }
        } finally {
            store.stop();
        }
    }

    @Test
    void aUnitySymbolsArchiveBesideTheExportedProjectComesFirstAndMayHaveTheConfiguredName() throws Exception {
        // The layout Unity exports: <export>/<project>/<module>, the archive in <export>.
        final File sample = ExampleBuild.copySample("ndk", new File(tempDir, "Game"));
        exec(sample, "bash", "make-symbols", "unity");
        // make-symbols zip writes Game-1.0-v1.symbols.zip into tempDir.
        exec(sample, "bash", "make-symbols", "zip");
        // Renamed, so the archive is found only through the configured name.
        assertTrue(new File(tempDir, "Game-1.0-v1.symbols.zip").renameTo(new File(tempDir, "Custom.zip")));
        final SymbolStore store = SymbolStore.start(0, "abcde", "0123456789abcdef0123456789abcdef", tempDir.toPath().resolve("store"));
        try {
            final Map<String, Map<String, String>> symbols = runRelease(sample, store, Map.of("unitySymbolsArchiveName", "Custom"));
            assertEquals(LIBRARIES, symbols.get("arm64-v8a").keySet());
            // The archive is extracted under build/intermediates/embrace/unity/release/arch,
            // holding both .sym.so files.
            assertEquals(Set.of("libunity.sym.so", "libil2cpp.sym.so"),
                Set.of(new File(sample, "build/intermediates/embrace/unity/release/arm64-v8a").list()));
            assertEquals(new TreeSet<>(symbols.get("arm64-v8a").values()), stored("arm64-v8a"));
            // An archive with no entries for its folders.
            exec(tempDir, "zip", "-qd", "Custom.zip", "*/");
            // The earlier extraction is removed, so the next run has to extract again from the
            // stripped archive.
            exec(sample, "rm", "-r", "build/intermediates/embrace/unity/release");
            // The stripped archive must yield the same ids.
            assertEquals(symbols, runRelease(sample, store, Map.of("unitySymbolsArchiveName", "Custom")));
        } finally {
            store.stop();
        }
    }

    @Test
    void noTaskWhenNdkIsOffOrThereAreNeitherUnitySymbolsNorANativeBuild() throws Exception {
        final File sample = ExampleBuild.copySample("ndk", tempDir);
        exec(sample, "bash", "make-symbols", "unity");
        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of("ndkEnabled", "false"))) {
            // With ndkEnabled false the release variant gets only the injection task, although the
            // Unity symbols are present.
            assertEquals(Set.of("injectEmbraceResourcesRelease"), build.pluginTasksByVariant().get("release"));
        }
        // make-symbols clean removes the symbols, leaving the sample with neither input.
        exec(sample, "bash", "make-symbols", "clean");
        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of())) {
            assertEquals(Set.of("injectEmbraceResourcesRelease"), build.pluginTasksByVariant().get("release"));
        }
    }

    /**
     * Runs ndkUploadTaskRelease and returns what it wrote into ndk_symbols.xml: arch, library, id.
     */
    private static Map<String, Map<String, String>> runRelease(final File sample, final SymbolStore store,
        final Map<String, String> properties) throws Exception {
        final Map<String, String> all = new HashMap<>(properties);
        all.put("embrace.baseUrl", "http://127.0.0.1:" + store.port());
        try (ExampleBuild build = ExampleBuild.configure(sample, all)) {
            assertNull(build.run("ndkUploadTaskRelease"));
        }
        // The resource the task writes for the release variant.
        final String xml = Files.readString(new File(sample, "build/generated/embrace/res/release/values/ndk_symbols.xml").toPath());
        // Captures the text of the emb_ndk_symbols string resource, up to the next tag.
        final Matcher encoded = Pattern.compile("name=\"emb_ndk_symbols\">([^<]+)<").matcher(xml);
        assertTrue(encoded.find(), xml);
        // The base64 text decodes to UTF-8 JSON whose symbols key holds architecture to library to
        // id.
        final Map<String, Map<String, Map<String, String>>> resource = new Gson().fromJson(
            new String(Base64.getDecoder().decode(encoded.group(1)), StandardCharsets.UTF_8),
            new TypeToken<Map<String, Map<String, Map<String, String>>>>() { }.getType());
        return resource.get("symbols");
    }

    private Set<String> stored(final String arch) {
        // A missing architecture directory makes list() return null, and Set.of then throws.
        return new TreeSet<>(Set.of(tempDir.toPath().resolve("store/abcde/ndk").resolve(arch).toFile().list()));
    }

    private Set<Path> storedFiles() throws Exception {
        try (Stream<Path> files = Files.walk(tempDir.toPath().resolve("store"))) {
            // Regular files only, across every architecture and app directory of the store.
            return files.filter(Files::isRegularFile).collect(Collectors.toSet());
        }
    }

    private static String exec(final File dir, final String... command) throws Exception {
        // Runs in dir with stderr merged into stdout, so the output is one stream.
        final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe cannot block the process.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
