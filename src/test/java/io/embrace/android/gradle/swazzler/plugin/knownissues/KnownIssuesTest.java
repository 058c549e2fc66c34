/*
 * Checks that task failures of a known kind end the build with a SwazzlerException carrying that
 * kind's guidance. It does so through full builds of the failing sample on both swazzling paths,
 * and by calling KnownIssuesAction directly with hand-made BuildResults. assertGuidance requires
 * the message to contain a guidance fragment and to end with the original failure message after
 * Stacktrace:.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.example.ExampleBuild;

import java.io.File;
import java.util.Map;

import org.gradle.BuildResult;
import org.gradle.api.GradleException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J10: a task failure of a known kind ends the build with that kind's guidance, from the build
 * service that each swazzling path registers, or from KnownIssuesAction where build services are
 * not supported.
 */
class KnownIssuesTest {

    /**
     * Fragments of each issue's guidance; assertGuidance accepts them anywhere in the message.
     */
    private static final String MOSHI = "upgrade Android Gradle Plugin to version 7.1.2";
    private static final String IRONSOURCE = "encodeExtractedFileNames = true";

    @TempDir
    File tempDir;

    @Test
    void eachSwazzlingPathEndsTheBuildWithTheGuidanceOfItsKnownFailure() throws Exception {
        final String moshi = "Unsupported class file major version 61";
        // The Moshi case runs on the ASM path and the IronSource case on the Transform API path,
        // covering each path's registration.
        assertGuidance(MOSHI, moshi, () -> buildFailingWith(moshi, "true"));
        final String ironSource = "Type com.ironsource.mediationsdk.a is defined multiple times";
        assertGuidance(IRONSOURCE, ironSource, () -> buildFailingWith(ironSource, "false"));
        // An unknown failure still fails failingTask, which the helper checks, but no guidance
        // exception escapes.
        assertDoesNotThrow(() -> buildFailingWith("Compilation failed", "true"));
    }

    @Test
    void actionMatchesEachListenerOnTheRootCauseOfTheBuildFailure() {
        final KnownIssuesAction action = new KnownIssuesAction(new MoshiIssue(), new IronSourceIssue());
        // Messages that differ from the build test's, each wrapped as the cause of a
        // GradleException, so the action has to match on the root cause rather than on the top
        // message.
        for (final String message : new String[] {"Record requires ASM8", "class A actually defines class a"}) {
            final GradleException failure = new GradleException("Execution failed", new RuntimeException(message));
            assertGuidance(message.startsWith("Record") ? MOSHI : IRONSOURCE, message,
                () -> action.execute(new BuildResult(null, failure)));
        }
        // A known-issue-free failure with no cause is also let through.
        assertDoesNotThrow(() -> action.execute(new BuildResult(null, new GradleException("Compilation failed"))));
        // A result with no failure at all must not throw.
        assertDoesNotThrow(() -> action.execute(new BuildResult(null, null)));
    }

    private void buildFailingWith(final String message, final String useAsm) throws Exception {
        // Each copy's directory combines useAsm with the message length, for example true39 for
        // the Moshi message and true18 for Compilation failed, so the builds in one test never
        // share a copy.
        try (ExampleBuild build = ExampleBuild.configure(ExampleBuild.copySample("failing", new File(tempDir, useAsm + message.length())),
            Map.of("failureMessage", message, "embrace.useAsmTransformApi", useAsm, "embrace.disableCollectBuildData", "true"))) {
            assertNotNull(build.run("failingTask"));
        }
    }

    private static void assertGuidance(final String guidance, final String message, final org.junit.jupiter.api.function.Executable build) {
        final SwazzlerException e = assertThrows(SwazzlerException.class, build);
        // The full message is the assertion text, so a mismatch shows what the exception actually
        // said.
        assertTrue(e.getMessage().contains(guidance) && e.getMessage().endsWith("Stacktrace:\n" + message), e.getMessage());
    }
}
