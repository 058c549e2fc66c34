package io.embrace.android.gradle.swazzler.config.unity;

import java.io.Serializable;

/**
 * Unity settings of one variant.
 */
public final class UnityConfig implements Serializable {

    /**
     * Final and set once, so a configuration serialized as a task input doesn't change afterwards.
     */
    private final String symbolsArchiveName;

    public UnityConfig(final String symbolsArchiveName) {
        this.symbolsArchiveName = symbolsArchiveName;
    }

    /**
     * The name the exported Unity symbols archive starts with, or null for the default pattern.
     */
    public String getSymbolsArchiveName() {
        return symbolsArchiveName;
    }
}
