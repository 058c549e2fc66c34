/*
 * Applies the plugin to a copy of the app sample through ExampleBuild and checks the resulting
 * project: the plugin tasks for each variant, the transforms on the AppExtension and the
 * SwazzlerConfiguration held by the DependenciesFactory singleton. Each test first edits the copy
 * if needed, by appending to build.gradle or adding a JSON config. It then configures the copy
 * with a map of Gradle properties and closes the build through try-with-resources. Configuration
 * is read from the singleton's context inside that try block, while the build that set it is still
 * open.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.example.ExampleBuild;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J1: the plugin applied to the sample app under real Gradle and AGP configures every variant.
 */
class SwazzlerPluginTest {

    /**
     * JUnit gives each test method its own empty directory, so edits to a sample copy never reach
     * another test.
     */
    @TempDir
    File tempDir;

    @Test
    void defaultSettingsRegisterTheTasksEachVariantNeeds() throws Exception {
        // An empty property map leaves the plugin on its defaults, which includes the ASM path.
        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("app", tempDir), Collections.emptyMap())) {
            // pluginTasksByVariant maps each variant name to the sorted names of the plugin's
            // tasks for it; the key set is the two flavors crossed with the two build types.
            final Map<String, TreeSet<String>> tasks = build.pluginTasksByVariant();
            assertEquals(Set.of("freeDebug", "freeRelease", "paidDebug", "paidRelease"), tasks.keySet());
            // Only release is minified, so only it gets a mapping upload; ASM leaves no transform.
            assertEquals(Set.of("injectEmbraceResourcesFreeDebug"), tasks.get("freeDebug"));
            // The release side of the other flavor gets resource injection plus the mapping upload
            // task.
            assertEquals(Set.of("injectEmbraceResourcesPaidRelease", "deobfuscationArtifactUploadTaskPaidRelease"),
                tasks.get("paidRelease"));
            // getTransforms is the legacy Transform API list; the next test shows it gaining a
            // SwazzleTransform once useAsmTransformApi is false.
            assertTrue(build.getProject().getExtensions().getByType(AppExtension.class).getTransforms().isEmpty());
        }
    }

    @Test
    void transformApiWithSwazzlerSettingsRegistersTransformAndRulesTasks() throws Exception {
        // The swazzler block is appended after whatever the sample already declares; APPEND needs
        // build.gradle to exist in the copy already.
        final File sample = ExampleBuild.copySample("app", tempDir);
        Files.write(new File(sample, "build.gradle").toPath(), String.join("\n",
            "swazzler {",
            "    forceOkHttpWrapperInjection = true",
            "    disableRNBundleRetriever = true",
            "    classSkipList = ['com.example.skipped']",
            "    jarSkipList = ['skipped-lib']",
            "    variantFilter { if (it.name == 'freeDebug') it.swazzlingEnabled = false }",
            "}").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        // Setting embrace.useAsmTransformApi to false selects the Transform API path, the one that
        // registers SwazzleTransform and the rules tasks.
        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of("embrace.useAsmTransformApi", "false"))) {
            final SwazzlerConfiguration config = DependenciesFactory.INSTANCE.getContext().getSwazzlerConfiguration();
            assertTrue(config.isForceOkHttpWrapperInjection());
            assertTrue(config.isRNBundleRetrieverDisabled());
            // Volley injection is not named in the block, so it must stay off.
            assertFalse(config.isForceVolleyWrapperInjection());
            // Class names are checked in slash form, so the dotted entry com.example.skipped
            // matches a class under com/example/skipped but not the sibling class com/example/Foo.
            assertTrue(config.shouldSkipSwazzlingClass("com/example/skipped/Foo"));
            assertFalse(config.shouldSkipSwazzlingClass("com/example/Foo"));
            // The entry skipped-lib matches a path that also carries a directory and a version
            // suffix, so a jar entry need not equal the whole path.
            assertTrue(config.shouldSkipSwazzlingJar("/libs/skipped-lib-1.0.jar"));
            // variantFilter turned swazzling off for freeDebug only, so paidDebug stays enabled.
            assertTrue(config.isSwazzlingDisabledForVariant("freeDebug"));
            assertFalse(config.isSwazzlingDisabledForVariant("paidDebug"));

            final List<?> transforms = build.getProject().getExtensions().getByType(AppExtension.class).getTransforms();
            // One transform serves every variant; the per-variant transformClassesWithSwazzleFor
            // tasks below come from it.
            assertEquals(1, transforms.size());
            assertTrue(transforms.get(0) instanceof SwazzleTransform);

            final Map<String, TreeSet<String>> tasks = build.pluginTasksByVariant();
            // Swazzling is off for freeDebug, so it gets no rules tasks.
            assertEquals(Set.of("injectEmbraceResourcesFreeDebug", "transformClassesWithSwazzleForFreeDebug"),
                tasks.get("freeDebug"));
            // paidDebug keeps swazzling on, so on top of injection and the transform it gets the
            // clean, rules-clean and rules-generate tasks.
            assertEquals(Set.of("injectEmbraceResourcesPaidDebug", "transformClassesWithSwazzleForPaidDebug",
                "cleanEmbraceProjectForPaidDebug", "cleanEmbraceSwazzlingRulesForPaidDebug",
                "generateEmbraceSwazzlingRulesForPaidDebug"), tasks.get("paidDebug"));
        }
    }

    @Test
    void deprecatedJsonConfigTakesOverTheConfiguration() throws Exception {
        final File sample = ExampleBuild.copySample("app", tempDir);
        // The JSON keys are snake_case, unlike the camelCase properties of the swazzler block.
        Files.write(new File(sample, "src/main/swazzler-config.json").toPath(),
            "{\"force_volley_wrapper_injection\": true, \"disable_dependency_injection\": true}"
                .getBytes(StandardCharsets.UTF_8));

        try (ExampleBuild build = ExampleBuild.configure(sample, Collections.emptyMap())) {
            final SwazzlerConfiguration config = DependenciesFactory.INSTANCE.getContext().getSwazzlerConfiguration();
            // Neither the build script nor the properties set these flags, so true here can only
            // come from the JSON file.
            assertTrue(config.isForceVolleyWrapperInjection());
            assertTrue(config.isDependencyInjectionDisabled());
            // The file does not name the new dependency installer, yet it is expected to be
            // selected once the JSON config is in use.
            assertTrue(config.shouldUseNewDependencyInstaller());
        }
    }

    @Test
    void testCheckpointsAreRecordedOnlyWhenEnabled() throws Exception {
        final File sample = ExampleBuild.copySample("app", tempDir);
        // Both builds below use this same copy, so the absence check and the later read look at
        // the same path at the sample root.
        final File checkpoints = new File(sample, TestCheckpoints.FILE_NAME);

        try (ExampleBuild build = ExampleBuild.configure(sample, Collections.emptyMap())) {
            // run returns null when the task succeeds.
            assertNull(build.run("injectEmbraceResourcesFreeDebug"));
            // Without embrace.testingCheckpoints nothing is recorded, so the file must not exist
            // even after a successful run.
            assertFalse(checkpoints.exists());
        }

        try (ExampleBuild build = ExampleBuild.configure(sample, Map.of("embrace.testingCheckpoints", "true"))) {
            assertNull(build.run("injectEmbraceResourcesFreeDebug"));
            final List<String> lines = Files.readAllLines(checkpoints.toPath());
            // containsAll rather than equality lets the file hold other lines too; the lines
            // themselves are the failure message, so a mismatch shows what was written.
            assertTrue(lines.containsAll(List.of("started", "finished",
                "registered injectEmbraceResourcesFreeDebug", "configured injectEmbraceResourcesFreeDebug",
                "executed injectEmbraceResourcesFreeDebug")), lines.toString());
        }
    }
}
