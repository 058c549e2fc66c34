package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * A swazzle rule file that can't be read or understood.
 */
public class SwazzleManifestException extends SwazzlerException {

    /**
     * Unchecked through SwazzlerException; the directive constructors still declare it so callers
     * see it.
     */
    public SwazzleManifestException(final String message) {
        super(message);
    }

    public SwazzleManifestException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
