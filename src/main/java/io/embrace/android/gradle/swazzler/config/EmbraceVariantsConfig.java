/*
 * Keeps one VariantConfiguration for each variant, keyed by the variant's name.
 * buildConfigForVariant reads the embrace extension from the context at call time and stores the
 * result. getConfigurationByVariant looks it up by the same name, so it finds something only after
 * the build call for that variant.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * The embrace {} settings recorded for each variant.
 */
public final class EmbraceVariantsConfig {

    private static final Logger logger = Logger.newLogger(EmbraceVariantsConfig.class);

    /**
     * Keyed by the variant's name and not the variant object, so two variant objects with the same
     * name share one entry.
     */
    private final Map<String, VariantConfiguration> configurations = new HashMap<>();

    /**
     * Records the settings the embrace {} block holds now for the variant, replacing what an
     * earlier call recorded.
     */
    public void buildConfigForVariant(final Context context, final BaseVariant variant) {
        // Both are checked before the extension is read, so a null argument fails here with its
        // message.
        Validate.notNull(context, "Context is null.");
        Validate.notNull(variant, "Variant is null.");

        final EmbraceExtension extension = context.getEmbraceExtension();
        // getOrNull leaves appId, apiToken, sdkConfig and the Unity archive name null when unset,
        // while getOrElse turns an unset NDK flag into false because the field is a primitive
        // boolean.
        final VariantConfiguration configuration = new VariantConfiguration(
            extension.getAppId().getOrNull(),
            extension.getApiToken().getOrNull(),
            extension.getNdkEnabled().getOrElse(false),
            extension.getSdkConfig().getOrNull(),
            new UnityConfig(extension.getUnitySymbolsArchiveName().getOrNull()));
        configurations.put(variant.getName(), configuration);
        logger.debug(String.format("Built config for variant=%s: %s", variant.getName(), configuration));
    }

    /**
     * Returns null for a variant whose config was never built.
     */
    public VariantConfiguration getConfigurationByVariant(final BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        return configurations.get(variant.getName());
    }

    /**
     * One variant's settings. It is a task input, so it serializes.
     */
    public static final class VariantConfiguration implements Serializable {

        private final String appId;
        private final String apiToken;
        private final boolean ndkEnabled;
        private final String sdkConfig;
        /**
         * buildConfigForVariant always passes a new UnityConfig here, whose archive name may still
         * be null.
         */
        private final UnityConfig unityConfig;

        /**
         * Any argument but ndkEnabled may be null; nothing is checked here.
         */
        public VariantConfiguration(final String appId, final String apiToken,
            final boolean ndkEnabled, final String sdkConfig, final UnityConfig unityConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
            this.unityConfig = unityConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public String getSdkConfig() {
            return sdkConfig;
        }

        public UnityConfig getUnityConfig() {
            return unityConfig;
        }

        /**
         * The token is left out, so it never reaches a log.
         */
        @Override
        public String toString() {
            return String.format("{app-id=%s, ndk-enabled=%s}", appId, ndkEnabled);
        }
    }
}
