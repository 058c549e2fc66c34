/*
 * Holds the embrace {} settings as lazy Gradle properties made from the project's ObjectFactory.
 * Build scripts set them, and the plugin reads them later through the getters, which return the
 * properties themselves.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The embrace {} block of an app's build script: the app's settings, recorded for each variant
 * by EmbraceVariantsConfig.
 */
public class EmbraceExtension {

    private final Property<String> appId;
    private final Property<String> apiToken;
    private final Property<Boolean> ndkEnabled;
    private final Property<String> sdkConfig;
    private final Property<String> unitySymbolsArchiveName;

    @Inject
    public EmbraceExtension(final Project project) {
        final ObjectFactory objects = project.getObjects();
        this.appId = objects.property(String.class);
        this.apiToken = objects.property(String.class);
        // Only ndkEnabled has a convention, so unset it reads false. The other properties stay
        // without a value until set: get() on them throws and orNull gives null.
        this.ndkEnabled = objects.property(Boolean.class).convention(false);
        this.sdkConfig = objects.property(String.class);
        this.unitySymbolsArchiveName = objects.property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }

    public Property<Boolean> getNdkEnabled() {
        return ndkEnabled;
    }

    /**
     * The SDK config text, written Base64 encoded into the app's resources.
     */
    public Property<String> getSdkConfig() {
        return sdkConfig;
    }

    public Property<String> getUnitySymbolsArchiveName() {
        return unitySymbolsArchiveName;
    }
}
