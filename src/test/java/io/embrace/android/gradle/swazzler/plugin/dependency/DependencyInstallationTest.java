/*
 * Resolves the deps sample's debugRuntimeClasspath under different Gradle properties and compares
 * the set of dependency edges with what each installer should add. The old installer attaches the
 * SDK and wrappers at the app, while the new one hangs the wrappers under okhttp and volley.
 * graph() copies the sample into a fresh numbered subdirectory for each call and returns edges(),
 * which flattens the resolution result into sorted strings. The last test calls the version checks
 * of OkHttpInstallDependencyStrategy and DependencyManager directly, with no build at all.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.example.ExampleBuild;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.gradle.api.Project;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.artifacts.result.DependencyResult;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.gradle.api.artifacts.result.ResolvedDependencyResult;
import org.gradle.api.internal.artifacts.dependencies.DefaultExternalModuleDependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J6: the SDK modules each installer puts into the deps sample's debug runtime classpath, resolved
 * against the sample's local repository.
 */
class DependencyInstallationTest {

    /**
     * Edge strings in the format edges() produces; OKHTTP and VOLLEY are the sample's own
     * libraries and are expected in every graph.
     */
    private static final String OKHTTP = "app > com.squareup.okhttp3:okhttp:4.9.3";
    private static final String OLD_OKHTTP = "app > com.squareup.okhttp3:okhttp:3.2.0";
    private static final String VOLLEY = "app > com.android.volley:volley:1.2.1";
    /**
     * Gradle property that switches to the new installer.
     */
    private static final String NEW = "useNewDependencyInstaller";

    @TempDir
    File tempDir;

    @Test
    void oldInstallerAddsTheSdkWithSourcesAndJavadocAndTheWrappersOfTheLibrariesInUse() throws Exception {
        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("deps", tempDir), Collections.emptyMap())) {
            // The sample's task must succeed before the edges are read from the configuration.
            assertNull(build.run("printDebugRuntimeGraph"));
            // The sources and javadoc edges request 5.6.1-sources and 5.6.1-javadoc but select
            // 5.6.1, so edges() appends -> 5.6.1 to them.
            assertEquals(Set.of(OKHTTP, VOLLEY,
                "app > io.embrace:embrace-android-sdk:5.6.1",
                "app > io.embrace:embrace-android-sdk:5.6.1-sources -> 5.6.1",
                "app > io.embrace:embrace-android-sdk:5.6.1-javadoc -> 5.6.1",
                "app > io.embrace:embrace-android-okhttp3:5.6.1",
                "app > io.embrace:embrace-android-volley:5.6.1"), edges(build.getProject()));
        }
    }

    @Test
    void newInstallerHangsTheWrappersUnderOkHttpAndVolley() throws Exception {
        // Under the new installer only the SDK is attached at app; the wrappers become
        // dependencies of the okhttp and volley modules, and no sources or javadoc edges appear.
        assertEquals(Set.of(OKHTTP, VOLLEY,
            "app > io.embrace:embrace-android-sdk:5.6.1",
            "okhttp > io.embrace:embrace-android-okhttp3:5.6.1",
            "volley > io.embrace:embrace-android-volley:5.6.1"), graph(Map.of(NEW, "true")));
    }

    @Test
    void unsupportedOkHttpGetsNoWrapperAndADeclaredSdkVersionIsKept() throws Exception {
        // A mutable map, so the new-installer flag can be added for the second graph.
        final Map<String, String> properties = new HashMap<>(Map.of("okhttpVersion", "3.2.0", "embraceSdkVersion", "5.5.0"));
        // okhttp 3.2.0 is unsupported, so no okhttp3 wrapper is added; the declared SDK version
        // 5.5.0 is kept, while the old installer still adds the volley wrapper at 5.6.1.
        assertEquals(Set.of(OLD_OKHTTP, VOLLEY,
            "app > io.embrace:embrace-android-sdk:5.5.0",
            "app > io.embrace:embrace-android-volley:5.6.1"), graph(properties));
        // The new installer hands the declared version on to the wrappers.
        properties.put(NEW, "true");
        assertEquals(Set.of(OLD_OKHTTP, VOLLEY,
            "app > io.embrace:embrace-android-sdk:5.5.0",
            "volley > io.embrace:embrace-android-volley:5.5.0"), graph(properties));
    }

    @Test
    void forcedOkHttpInjectionAddsTheWrapperWhateverTheVersion() throws Exception {
        // The forced flag adds the okhttp3 wrapper even for 3.2.0, which the version check
        // rejects.
        assertTrue(graph(Map.of("okhttpVersion", "3.2.0", "forceOkHttpWrapperInjection", "true"))
            .contains("app > io.embrace:embrace-android-okhttp3:5.6.1"));
    }

    @Test
    void disabledInjectionAddsNothingOnEitherPath() throws Exception {
        // Only the sample's own two libraries remain, on the old path and on the new one alike.
        assertEquals(Set.of(OKHTTP, VOLLEY), graph(Map.of("disableDependencyInjection", "true")));
        assertEquals(Set.of(OKHTTP, VOLLEY), graph(Map.of("disableDependencyInjection", "true", NEW, "true")));
    }

    @Test
    void okHttpBelow3Point3AndRetrofitBelow2Point1AreUnsupported() {
        // The constructor takes the SDK version; isDependencySupported takes the okhttp version
        // being checked.
        final OkHttpInstallDependencyStrategy strategy = new OkHttpInstallDependencyStrategy("5.6.1");
        // 10.0.0 is accepted, so versions are compared per numeric part; as text, 10.0.0 would
        // sort below 3.3.0.
        for (final String version : List.of("3.3.0", "3.12.13", "4.9.3", "10.0.0")) {
            assertTrue(strategy.isDependencySupported(version), version);
            assertTrue(DependencyManager.isSupportedOkHttp3Library(okHttp(version)), version);
        }
        // A one-part version such as 2 is rejected as well as the 2.x and early 3.x releases.
        for (final String version : List.of("2", "2.7.5", "3.0.0", "3.2.0")) {
            assertFalse(strategy.isDependencySupported(version), version);
            assertFalse(DependencyManager.isSupportedOkHttp3Library(okHttp(version)), version);
        }
        // Retrofit is accepted from 2.1.0 upward; 2.0.2 and 1.9.0 are rejected.
        assertTrue(DependencyManager.isSupportedRetrofitLibrary(retrofit("2.1.0")));
        assertFalse(DependencyManager.isSupportedRetrofitLibrary(retrofit("2.0.2")));
        assertFalse(DependencyManager.isSupportedRetrofitLibrary(retrofit("1.9.0")));
    }

    private static DefaultExternalModuleDependency okHttp(final String version) {
        // Builds a dependency object without any project, which is all the DependencyManager
        // checks need.
        return new DefaultExternalModuleDependency("com.squareup.okhttp3", "okhttp", version);
    }

    private static DefaultExternalModuleDependency retrofit(final String version) {
        return new DefaultExternalModuleDependency("com.squareup.retrofit2", "retrofit", version);
    }

    /**
     * The edges of the sample's debug runtime graph, each build in a copy of its own.
     */
    private Set<String> graph(final Map<String, String> properties) throws Exception {
        // The subdirectory is named after the current number of entries in tempDir, 0 then 1 and
        // so on, and each copy adds one, so every call gets a fresh copy.
        final File dir = new File(tempDir, String.valueOf(tempDir.list().length));
        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("deps", dir), properties)) {
            return edges(build.getProject());
        }
    }

    /**
     * One "from > requested [-> selected version]" line an edge; from is the module's name, or app.
     */
    private static Set<String> edges(final Project project) {
        // A TreeSet keeps the edges sorted and folds duplicates into one.
        final Set<String> edges = new TreeSet<>();
        // Every component of the resolved graph, the root project included.
        for (final ResolvedComponentResult component : project.getConfigurations().getByName("debugRuntimeClasspath")
            .getIncoming().getResolutionResult().getAllComponents()) {
            // The root project component is labeled app; any other component goes by its module
            // name, such as okhttp.
            final String from = component.getId() instanceof ProjectComponentIdentifier ? "app" : component.getModuleVersion().getName();
            for (final DependencyResult dependency : component.getDependencies()) {
                final String requested = dependency.getRequested().getDisplayName();
                // An unresolved dependency gets FAILED as its selected version, so it shows up as
                // an unexpected edge rather than being dropped.
                final String selected = dependency instanceof ResolvedDependencyResult
                    ? ((ResolvedDependencyResult) dependency).getSelected().getModuleVersion().getVersion() : "FAILED";
                // For a request of io.embrace:embrace-android-sdk:5.6.1-javadoc that selects
                // 5.6.1, the requested text does not end with :5.6.1, so -> 5.6.1 is appended; a
                // request that got exactly its version has no suffix.
                edges.add(from + " > " + requested + (requested.endsWith(":" + selected) ? "" : " -> " + selected));
            }
        }
        return edges;
    }
}
