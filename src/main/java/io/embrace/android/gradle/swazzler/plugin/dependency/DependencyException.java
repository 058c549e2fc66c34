package io.embrace.android.gradle.swazzler.plugin.dependency;

/**
 * The SDK dependencies could not be set up.
 */
public class DependencyException extends Exception {

    /**
     * Checked, so callers must handle a failed SDK dependency setup.
     */
    public DependencyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
