package io.embrace.android.gradle.swazzler.constant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Records the plugin's progress, one line a checkpoint, in a file under the root project's
 * directory, so that a test can tell how far a build went. Only with the gradle property
 * embrace.testingCheckpoints=true; otherwise nothing is written.
 */
public final class TestCheckpoints {

    public static final String FILE_NAME = "embrace-test-checkpoints.txt";

    private static final Logger<TestCheckpoints> logger = Logger.newLogger(TestCheckpoints.class);

    /**
     * Null while disabled, which makes every record a no-op; read and written only inside the
     * synchronized methods.
     */
    private static File checkpointsFile;

    private TestCheckpoints() {
    }

    /**
     * Each init starts a new file, so a build's checkpoints are never mixed with an earlier one's.
     */
    public static synchronized void init(final boolean enabled, final File rootDir) {
        // Disabling also clears a file an earlier init set, so later records stop.
        checkpointsFile = enabled ? new File(rootDir, FILE_NAME) : null;
        // A file that won't delete only gives a warning; new lines are then appended after the old
        // ones.
        if (checkpointsFile != null && checkpointsFile.exists() && !checkpointsFile.delete()) {
            logger.warn("Could not delete previous test checkpoints file " + checkpointsFile);
        }
    }

    public static void started() {
        record("started");
    }

    public static void finished() {
        record("finished");
    }

    public static void registered(final String taskName) {
        record("registered " + taskName);
    }

    public static void configured(final String taskName) {
        record("configured " + taskName);
    }

    public static void executed(final String taskName) {
        record("executed " + taskName);
    }

    public static void exception(final Throwable throwable) {
        // Records the throwable's toString: its class name and message.
        record("exception " + throwable);
    }

    private static synchronized void record(final String checkpoint) {
        if (checkpointsFile == null) {
            return;
        }
        try {
            // CREATE with APPEND makes the file on the first checkpoint and adds to it after.
            Files.write(checkpointsFile.toPath(),
                (checkpoint + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write only warns, so recording checkpoints never fails the build.
            logger.warn("Could not record test checkpoint " + checkpoint, e);
        }
    }
}
