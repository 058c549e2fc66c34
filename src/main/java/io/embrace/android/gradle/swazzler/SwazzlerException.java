package io.embrace.android.gradle.swazzler;

/**
 * Unchecked exception for plugin failures, carrying a message the user can act on.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(final String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the build's stack trace shows the underlying failure.
     */
    public SwazzlerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
