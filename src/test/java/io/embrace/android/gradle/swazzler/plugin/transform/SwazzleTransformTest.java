package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.android.gradle.swazzler.example.ExampleTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J8: the Transform API path, with classes made here: an OkHttp callback and OkHttp's client
 * builder, which the shipped rules match, and a class no rule matches.
 */
class SwazzleTransformTest {

    private static final String TRANSFORM_API = "embrace.useAsmTransformApi";
    private static final byte[] CALLBACK = type("io/sample/AppCallback", "okhttp3/Callback", "onResponse",
        "(Lokhttp3/Call;Lokhttp3/Response;)V");
    private static final byte[] BUILDER = type("okhttp3/OkHttpClient$Builder", null, "build", "()Lokhttp3/OkHttpClient;");
    private static final byte[] PLAIN = type("io/sample/Plain", null, "run", "()V");

    @TempDir
    File tempDir;

    @Test
    void transformSwazzlesWhereRulesMatchAndLearnsTheRulesALaterTransformUses() throws Exception {
        final File sample = ExampleBuild.copySample("asm", tempDir);
        final File out = new File(sample, "build/intermediates/transforms/Swazzle/debug");
        final File javac = new File(sample, "build/transform-inputs/debug/classes/io/embrace/sample/asm");
        final File rules = new File(sample, "build/intermediates/embrace/swazzling/debug/swazzling-rules.txt");
        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of(TRANSFORM_API, "false"))) {
            assertNull(build.run("transformClassesWithSwazzleForDebug"));
            assertSwazzled(true, read(javac, "FetchCallback.class"), Files.readAllBytes(find(out, "/FetchCallback.class").toPath()));
            assertSwazzled(true, read(javac, "RetryingCallback.class"), Files.readAllBytes(find(out, "/RetryingCallback.class").toPath()));
            assertSwazzled(false, read(javac, "MainActivity.class"), Files.readAllBytes(find(out, "/MainActivity.class").toPath()));
            assertSwazzled(false, read(javac, "generated/GeneratedCallback.class"), Files.readAllBytes(find(out, "/GeneratedCallback.class").toPath()));
            assertTrue(new String(entry(find(out, ".jar")), StandardCharsets.ISO_8859_1).contains("$swazzle"));

            assertNull(build.run("generateEmbraceSwazzlingRulesForDebug"));
            assertEquals(List.of("classes", "okhttp-4.10.0.jar"), Files.readAllLines(rules.toPath()));
            // A later transform swazzles the jar the rules name, and copies another.
            final Map<String, File> next = ExampleTransform.run(build, "transformClassesWithSwazzleForDebug", false,
                List.of(ExampleTransform.jar(jar("okhttp-4.10.0.jar"), Status.ADDED),
                    ExampleTransform.jar(jar("other.jar"), Status.ADDED)));
            assertSwazzled(true, BUILDER, entry(next.get("okhttp-4.10.0.jar")));
            assertSwazzled(false, BUILDER, entry(next.get("other.jar")));

            assertNull(build.run("cleanEmbraceSwazzlingRulesForDebug"));
            assertFalse(rules.exists());
        }
    }

    @Test
    void skipListsAndDisabledVariantLeaveClassesAlone() throws Exception {
        final File sample = withSettings("classSkipList = ['io.sample.skipped']", "jarSkipList = ['skipped-lib']",
            "variantFilter { if (it.name == 'freeDebug') it.swazzlingEnabled = false }");
        final byte[] skipped = type("io/sample/skipped/AppCallback", "okhttp3/Callback", "onResponse",
            "(Lokhttp3/Call;Lokhttp3/Response;)V");
        final File classes = dir("classes", Map.of("io/sample/AppCallback.class", CALLBACK,
            "io/sample/skipped/AppCallback.class", skipped, "io/sample/Plain.class", PLAIN));
        final List<QualifiedContent> inputs = List.of(ExampleTransform.directory(classes, Collections.emptyMap()),
            ExampleTransform.jar(jar("okhttp.jar"), Status.ADDED), ExampleTransform.jar(jar("skipped-lib.jar"), Status.ADDED));

        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of(TRANSFORM_API, "false"))) {
            Map<String, File> out = ExampleTransform.run(build, "transformClassesWithSwazzleForPaidDebug", false, inputs);
            assertSwazzled(true, CALLBACK, read(out.get("classes"), "io/sample/AppCallback.class"));
            assertSwazzled(false, skipped, read(out.get("classes"), "io/sample/skipped/AppCallback.class"));
            assertSwazzled(false, PLAIN, read(out.get("classes"), "io/sample/Plain.class"));
            assertSwazzled(true, BUILDER, entry(out.get("okhttp.jar")));
            assertSwazzled(false, BUILDER, entry(out.get("skipped-lib.jar")));

            out = ExampleTransform.run(build, "transformClassesWithSwazzleForFreeDebug", false, inputs);
            assertSwazzled(false, CALLBACK, read(out.get("classes"), "io/sample/AppCallback.class"));
            assertSwazzled(false, BUILDER, entry(out.get("okhttp.jar")));
        }
    }

    @Test
    void incrementalRunHandlesEachInputByItsStatusUnlessForcedToOverwrite() throws Exception {
        final File classes = dir("classes", Map.of("io/sample/AppCallback.class", CALLBACK, "io/sample/Plain.class", PLAIN));
        final File kept = jar("kept.jar");
        final File removed = jar("removed.jar");
        final String task = "transformClassesWithSwazzleForPaidDebug";

        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("app", tempDir), Map.of(TRANSFORM_API, "false"))) {
            final Map<String, File> out = ExampleTransform.run(build, task, false, List.of(
                ExampleTransform.directory(classes, Collections.emptyMap()),
                ExampleTransform.jar(kept, Status.ADDED), ExampleTransform.jar(removed, Status.ADDED)));
            Files.write(out.get("kept.jar").toPath(), new byte[]{1});
            Files.delete(new File(classes, "io/sample/Plain.class").toPath());

            final Map<String, File> next = ExampleTransform.run(build, task, true, List.of(
                ExampleTransform.directory(classes, Map.of(new File(classes, "io/sample/Plain.class"), Status.REMOVED)),
                ExampleTransform.jar(kept, Status.NOTCHANGED), ExampleTransform.jar(removed, Status.REMOVED),
                ExampleTransform.jar(jar("added.jar"), Status.ADDED)));
            assertFalse(new File(out.get("classes"), "io/sample/Plain.class").exists());
            assertTrue(new File(out.get("classes"), "io/sample/AppCallback.class").exists());
            assertArrayEquals(new byte[]{1}, Files.readAllBytes(out.get("kept.jar").toPath()));
            assertFalse(out.get("removed.jar").exists());
            assertSwazzled(true, BUILDER, entry(next.get("added.jar")));
        }

        final File sample = withSettings("forceIncrementalOverwrite = true");
        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of(TRANSFORM_API, "false"))) {
            final Map<String, File> out = ExampleTransform.run(build, task, false, List.of(ExampleTransform.jar(kept, Status.ADDED)));
            Files.write(out.get("kept.jar").toPath(), new byte[]{1});
            ExampleTransform.run(build, task, true, List.of(ExampleTransform.jar(kept, Status.NOTCHANGED)));
            assertSwazzled(true, BUILDER, entry(out.get("kept.jar")));
        }
    }

    /**
     * A class with one method, returning null or nothing, that extends Object and may implement
     * one interface.
     */
    private static byte[] type(final String name, final String iface, final String method, final String descriptor) {
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object",
            iface == null ? null : new String[]{iface});
        final MethodVisitor visitor = writer.visitMethod(Opcodes.ACC_PUBLIC, method, descriptor, null, null);
        visitor.visitCode();
        if (descriptor.endsWith("V")) {
            visitor.visitInsn(Opcodes.RETURN);
        } else {
            visitor.visitInsn(Opcodes.ACONST_NULL);
            visitor.visitInsn(Opcodes.ARETURN);
        }
        visitor.visitMaxs(0, 0);
        visitor.visitEnd();
        return writer.toByteArray();
    }

    /**
     * The sample app with these lines in its swazzler {} block.
     */
    private File withSettings(final String... lines) throws IOException {
        final File sample = ExampleBuild.copySample("app", new File(tempDir, String.valueOf(lines.length)));
        Files.write(new File(sample, "build.gradle").toPath(),
            ("\nswazzler {\n" + String.join("\n", lines) + "\n}\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
        return sample;
    }

    private File dir(final String name, final Map<String, byte[]> classes) throws IOException {
        final File dir = new File(tempDir, name);
        for (final Map.Entry<String, byte[]> entry : classes.entrySet()) {
            final File file = new File(dir, entry.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), entry.getValue());
        }
        return dir;
    }

    /**
     * A library jar holding OkHttp's client builder.
     */
    private File jar(final String name) throws IOException {
        final File jar = new File(tempDir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("okhttp3/OkHttpClient$Builder.class"));
            out.write(BUILDER);
        }
        return jar;
    }

    private static byte[] read(final File dir, final String path) throws IOException {
        return Files.readAllBytes(new File(dir, path).toPath());
    }

    /**
     * The file under dir whose name ends with the suffix.
     */
    private static File find(final File dir, final String suffix) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            return files.filter(file -> file.toString().endsWith(suffix)).findFirst().get().toFile();
        }
    }

    private static byte[] entry(final File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.getInputStream(zip.getEntry("okhttp3/OkHttpClient$Builder.class")).readAllBytes();
        }
    }

    private static void assertSwazzled(final boolean swazzled, final byte[] original, final byte[] output) {
        assertEquals(!swazzled, Arrays.equals(original, output));
        assertEquals(swazzled, new String(output, StandardCharsets.ISO_8859_1).contains("$swazzle"));
    }
}
