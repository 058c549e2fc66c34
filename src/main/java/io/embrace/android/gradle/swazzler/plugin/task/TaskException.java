package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * A plugin task that could not be configured or run.
 */
public class TaskException extends SwazzlerException {

    /**
     * A SwazzlerException, so code that catches those catches this too.
     */
    public TaskException(final String message) {
        super(message);
    }

    public TaskException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
