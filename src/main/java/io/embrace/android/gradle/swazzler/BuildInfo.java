/*
 * Pairs an Android build variant with an id made in the constructor, so two BuildInfo objects for
 * the same variant still carry different ids.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Identifies one build of one variant: a new build id is made for each instance.
 */
public final class BuildInfo {

    private final BaseVariant variant;
    private final String buildId;

    public BuildInfo(final BaseVariant variant) {
        // A null variant fails here at once rather than later in toString.
        Validate.notNull(variant, "Variant is null.");
        this.variant = variant;
        // A random UUID with its dashes removed and upper-cased, so 32 upper-case hex characters.
        this.buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public BaseVariant getVariant() {
        return variant;
    }

    public String getBuildId() {
        return buildId;
    }

    @Override
    public String toString() {
        return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
    }
}
