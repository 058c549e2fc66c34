package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collections;

import org.gradle.api.Task;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J2: injectEmbraceResources<Variant> writes the embrace {} settings into the variant's resources.
 */
class ResourceInjectionTaskTest {

    @TempDir
    File tempDir;

    @Test
    void buildInfoHoldsTheSettingsAndIsMergedWithTheResources() throws Exception {
        final File sample = ExampleBuild.copySample("app", tempDir);
        Files.write(new File(sample, "build.gradle").toPath(), "\nembrace.sdkConfig = '{\"key\": \"value\"}'\n"
            .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        try (ExampleBuild build = ExampleBuild.configure(sample, Collections.emptyMap())) {
            assertNull(build.run("injectEmbraceResourcesFreeRelease"));
            final String xml = read(sample, "free/release");
            final String config = Base64.getEncoder().encodeToString("{\"key\": \"value\"}".getBytes(StandardCharsets.UTF_8));
            for (final String value : new String[] {"emb_app_id\">abcde<", "emb_ndk_enabled\">false<",
                "emb_sdk_config\">" + config + "<", "emb_build_type\">release<", "emb_build_flavor\">free<"}) {
                assertTrue(xml.contains(value), xml);
            }
            assertTrue(xml.matches("(?s).*emb_build_id\">[0-9A-F]{32}<.*"), xml);

            final Task merge = build.getProject().getTasks().getByName("mergeFreeReleaseResources");
            assertTrue(merge.getTaskDependencies().getDependencies(merge)
                .contains(build.getProject().getTasks().getByName("injectEmbraceResourcesFreeRelease")));
        }
    }

    @Test
    void noFlavorAndNoSdkConfigAreLeftOut() throws Exception {
        final File sample = ExampleBuild.copySample("react-native", tempDir);
        try (ExampleBuild build = ExampleBuild.configure(sample, Collections.emptyMap())) {
            assertNull(build.run("injectEmbraceResourcesRelease"));
            final String xml = read(sample, "release");
            assertTrue(xml.contains("emb_build_type\">release<"), xml);
            assertFalse(xml.contains("emb_build_flavor") || xml.contains("emb_sdk_config"), xml);
        }
    }

    private static String read(final File sample, final String variantDir) throws Exception {
        return new String(Files.readAllBytes(new File(sample,
            "build/generated/embrace/res/" + variantDir + "/values/build_info.xml").toPath()), StandardCharsets.UTF_8);
    }
}
