/*
 * Builds the set of swazzling options for the Gradle plugin from one of two sources, which
 * buildFrom chooses between. The first is a legacy swazzler-config.json under the project's
 * src/main directory, read with a Gson deserializer. Otherwise it uses the swazzlerExtension
 * properties, with a false or empty default for each one that is unset. Both paths share the set
 * of disabled variants, which is computed first from the project and the extension, and any
 * Exception raised while building falls back to ofDefault instead of propagating. The stored
 * Boolean fields may be null and the getters resolve null to the matching default, while the skip
 * lists are turned into class and jar filters once, in the constructor.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.gradle.api.Project;

/**
 * Swazzler Runtime Configuration class.
 */

public class SwazzlerConfiguration implements Serializable {

    private static final String PROPERTY_KEY_ANDROID = "android";

    // -- Default values --
    private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
    private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
    private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_DEPENDENCY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER = false;
    private static final Boolean DEFAULT_ENCODE_EXTRACTED_FILE_NAMES = false;
    /**
     * These default collections are single static instances, and the constructor stores them as
     * given, so every configuration built from defaults holds the same list and set objects.
     */
    private static final List<String> DEFAULT_JAR_SKIP_LIST = new ArrayList<>();
    private static final List<String> DEFAULT_CLASS_SKIP_LIST = new ArrayList<>();
    private static final Set<String> DEFAULT_DISABLED_SWAZZLING_VARIANTS = new HashSet<>();
    private static final Boolean DEFAULT_USE_NEW_DEPENDENCY_INSTALLER = false;
    /**
     * Static, so it is neither part of an instance's serialized state nor printed by the
     * reflectionToString call in the constructor.
     */
    private static final Logger logger = Logger.newLogger(SwazzlerConfiguration.class);

    /**
     * The Boolean fields can hold null when a JSON key is absent, so read them only through the
     * getters below, which map null to the default.
     */
    private final Boolean forceIncrementalOverwrite;
    @Deprecated
    private final Boolean forceOkHttpWrapperInjection;
    @Deprecated
    private final Boolean forceVolleyWrapperInjection;
    private final Boolean disabledDependencyInjection;
    private final Boolean disabledRNBundleRetriever;
    private final Boolean encodeExtractedFileNames;
    private final List<String> jarSkipList;
    private final List<String> classSkipList;
    /**
     * Derived once from the skip lists in the constructor, so the filters and the stored lists
     * describe the same entries.
     */
    private final SwazzleFilter swazzleClassFilter;
    private final SwazzleFilter swazzleJarFilter;
    /**
     * Looked up with a lowercased variant name in isSwazzlingDisabledForVariant, so an entry only
     * matches if it is stored in lower case.
     */
    private final Set<String> disabledSwazzlingVariants;
    private final Boolean useNewDependencyInstaller;

    public SwazzlerConfiguration(
            Boolean forceIncrementalWrapperOverwrite,
            Boolean forceOkHttpWrapperInjection,
            Boolean forceVolleyWrapperInjection,
            Boolean disabledDependencyInjection,
            Boolean disabledRNBundleRetriever,
            Boolean encodeExtractedFileNames,
            List<String> jarSkipList,
            List<String> classSkipList,
            Set<String> disabledSwazzlingVariants,
            Boolean useNewDependencyInstaller) {
        this.forceIncrementalOverwrite = forceIncrementalWrapperOverwrite;
        this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
        this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        this.disabledDependencyInjection = disabledDependencyInjection;
        this.disabledRNBundleRetriever = disabledRNBundleRetriever;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
        this.jarSkipList = jarSkipList;
        this.classSkipList = classSkipList;
        this.disabledSwazzlingVariants = disabledSwazzlingVariants;
        // The class filter is created from the class skip list and the jar filter from the jar
        // skip list, so skip behaviour is fixed when the object is built.
        this.swazzleClassFilter = new SwazzleFilter(classSkipList, SwazzleFilter.Kind.CLASS);
        this.swazzleJarFilter = new SwazzleFilter(jarSkipList, SwazzleFilter.Kind.JAR);
        this.useNewDependencyInstaller = useNewDependencyInstaller;
        // Runs after every field is assigned, so the reflective dump logs the final values,
        // including nulls from a JSON file with missing keys.
        logger.info("SwazzlerConfiguration values: " + ToStringBuilder.reflectionToString(this));
    }

    /**
     * When swazzler-config.json exists and parses, its values win and the extension's flags are
     * ignored. Otherwise each extension property is read with getOrElse, so an unset property
     * yields its default.
     */
    public static SwazzlerConfiguration buildFrom(
            Project project,
            final SwazzlerExtension swazzlerExtension
    ) {
        // The try covers the variant lookup, the file reading and the extension access, so a
        // failure in any of them produces defaults.
        try {
            // Get all the variants that are disabled
            Set<String> disabledSwazzlingVariants =
                    VariantUtils.getDisabledVariants(project, swazzlerExtension, logger);
            logger.info("Found the following variants disabled for swazzling: " +
                    StringUtils.join(new String[]{",", disabledSwazzlingVariants.toString()}));

            // Returns null when the file is absent or could not be read, which sends control to
            // the extension branch. A malformed value inside the file throws instead and lands in
            // the catch below.
            SwazzleJsonConfiguration swazzleJsonConfiguration = SwazzleJsonConfiguration.getConfiguration(project);

            if (swazzleJsonConfiguration != null) {
                logger.warn("Swazzler configuration using swazzler-config.json is deprecated. " +
                        "Use swazzlerExtension {} in build.gradle instead.\n" +
                        "Visit embrace.io for more information.");
                // In this branch the skip lists are always the empty defaults and the last flag is
                // passed as true, whatever the extension says. Null flags from absent keys are
                // resolved later by the getters.
                return new SwazzlerConfiguration(
                        swazzleJsonConfiguration.forceIncrementalOverwrite,
                        swazzleJsonConfiguration.forceOkHttpWrapperInjection,
                        swazzleJsonConfiguration.forceVolleyWrapperInjection,
                        swazzleJsonConfiguration.disableDependencyInjection,
                        swazzleJsonConfiguration.disableRNBundleRetriever,
                        swazzleJsonConfiguration.encodeExtractedFileNames,
                        DEFAULT_JAR_SKIP_LIST,
                        DEFAULT_CLASS_SKIP_LIST,
                        disabledSwazzlingVariants,
                        true);
            } else {
                logger.debug("Building config from swazzler extension");
                // For example, if only forceOkHttpWrapperInjection = true is set in build.gradle,
                // that argument is true, the other flags resolve to false, and both skip lists are
                // the shared empty defaults.
                return new SwazzlerConfiguration(
                        swazzlerExtension.getForceIncrementalOverwrite()
                                         .getOrElse(DEFAULT_FORCE_INCREMENTAL_OVERWRITE),
                        swazzlerExtension.getForceOkHttpWrapperInjection()
                                         .getOrElse(DEFAULT_FORCE_OKHTTP_INJECTION),
                        swazzlerExtension.getForceVolleyWrapperInjection()
                                         .getOrElse(DEFAULT_FORCE_VOLLEY_INJECTION),
                        swazzlerExtension.getDisableDependencyInjection()
                                         .getOrElse(DEFAULT_DISABLE_DEPENDENCY_INJECTION),
                        swazzlerExtension.getDisableRNBundleRetriever()
                                         .getOrElse(DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER),
                        swazzlerExtension.getEncodeExtractedFileNames()
                                         .getOrElse(DEFAULT_ENCODE_EXTRACTED_FILE_NAMES),
                        swazzlerExtension.getJarSkipList().getOrElse(DEFAULT_JAR_SKIP_LIST),
                        swazzlerExtension.getClassSkipList().getOrElse(DEFAULT_CLASS_SKIP_LIST),
                        disabledSwazzlingVariants,
                        swazzlerExtension.getUseNewDependencyInstaller()
                                         .getOrElse(DEFAULT_USE_NEW_DEPENDENCY_INSTALLER));
            }
        } catch (Exception ex) {
            // The defaults returned here have an empty disabled-variant set, so after such a
            // failure no variant is excluded from swazzling.
            logger.error("There was an error loading the Swazzler configuration.\n"
                    + "Falling back to default logic.", ex);
            return ofDefault();
        }
    }

    /**
     * Every flag is false, and there are no skip entries and no disabled variants.
     */
    public static SwazzlerConfiguration ofDefault() {
        return new SwazzlerConfiguration(
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
                DEFAULT_FORCE_OKHTTP_INJECTION,
                DEFAULT_FORCE_VOLLEY_INJECTION,
                DEFAULT_DISABLE_DEPENDENCY_INJECTION,
                DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER,
                DEFAULT_ENCODE_EXTRACTED_FILE_NAMES,
                DEFAULT_JAR_SKIP_LIST,
                DEFAULT_CLASS_SKIP_LIST,
                DEFAULT_DISABLED_SWAZZLING_VARIANTS,
                DEFAULT_USE_NEW_DEPENDENCY_INSTALLER);
    }

    /**
     * Only the argument is lowercased, so "FreeDebug" is looked up as "freedebug". A null variant
     * throws NullPointerException.
     */
    public boolean isSwazzlingDisabledForVariant(String variant) {
        return disabledSwazzlingVariants.contains(variant.toLowerCase());
    }

    /**
     * Each getter maps a null field, which the JSON path produces for absent keys, to its false
     * default.
     */
    public boolean isForceIncrementalOverwrite() {
        return forceIncrementalOverwrite != null ? forceIncrementalOverwrite : DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
    }

    public boolean isForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection != null ? forceOkHttpWrapperInjection : DEFAULT_FORCE_OKHTTP_INJECTION;
    }

    public boolean isForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection != null ? forceVolleyWrapperInjection : DEFAULT_FORCE_VOLLEY_INJECTION;
    }

    public boolean shouldUseNewDependencyInstaller() {
        return useNewDependencyInstaller != null ? useNewDependencyInstaller : DEFAULT_USE_NEW_DEPENDENCY_INSTALLER;
    }

    public boolean isDependencyInjectionDisabled() {
        return disabledDependencyInjection != null ? disabledDependencyInjection : DEFAULT_DISABLE_DEPENDENCY_INJECTION;
    }

    /**
     * Unlike the other getters this returns a boxed Boolean, but the null check means it never
     * returns null.
     */
    public Boolean isRNBundleRetrieverDisabled() {
        return disabledRNBundleRetriever != null ? disabledRNBundleRetriever : DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER;
    }

    public boolean shouldEncodeFileNames() {
        return encodeExtractedFileNames != null ? encodeExtractedFileNames : DEFAULT_ENCODE_EXTRACTED_FILE_NAMES;
    }

    /**
     * Delegates to the jar filter built from jarSkipList in the constructor.
     */
    @Deprecated
    public boolean shouldSkipSwazzlingJar(String jar) {
        return swazzleJarFilter.shouldSkip(jar);
    }

    /**
     * Returns the same filter instance that shouldSkipSwazzlingClass consults, so callers that
     * take the filter and callers that ask per class get identical results.
     */
    public SwazzleFilter getSwazzleClassFilter() {
        return swazzleClassFilter;
    }

    public boolean shouldSkipSwazzlingClass(String clazz) {
        return swazzleClassFilter.shouldSkip(clazz);
    }

    /**
     * Holds the six flags read from the legacy file, each null when its key is absent. It carries
     * no skip lists and no variant settings.
     */
    @Deprecated
    private static class SwazzleJsonConfiguration {
        private static final String SWAZZLER_CONFIG_FILE_NAME = "swazzler-config.json";
        private static final Logger logger = Logger.newLogger(SwazzleJsonConfiguration.class);

        private final Boolean forceIncrementalOverwrite;
        private final Boolean forceOkHttpWrapperInjection;
        private final Boolean forceVolleyWrapperInjection;
        private final Boolean disableDependencyInjection;
        private final Boolean disableRNBundleRetriever;
        private final Boolean encodeExtractedFileNames;

        private SwazzleJsonConfiguration(
                final Boolean forceIncrementalWrapperOverwrite,
                final Boolean forceOkHttpWrapperInjection,
                final Boolean forceVolleyWrapperInjection,
                final Boolean disableDependencyInjection,
                final Boolean disableRNBundleRetriever,
                final Boolean encodeExtractedFileNames) {
            this.forceIncrementalOverwrite = forceIncrementalWrapperOverwrite;
            this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
            this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
            this.disableDependencyInjection = disableDependencyInjection;
            this.disableRNBundleRetriever = disableRNBundleRetriever;
            this.encodeExtractedFileNames = encodeExtractedFileNames;
        }

        /**
         * Only IOException and NullPointerException raised while reading are caught; they are
         * logged and null is returned. Other runtime exceptions from the deserializer propagate to
         * buildFrom.
         */
        public static SwazzleJsonConfiguration getConfiguration(Project project) {
            // Validate.notNull throws NullPointerException with this message before any file
            // lookup, and it sits outside the try, so that exception is not caught here.
            Validate.notNull(project, "Project is null.");
            File configFile = getConfigFile(project);

            if (configFile != null) {
                // Try-with-resources closes the JsonReader, which also closes the FileReader it
                // wraps, on both success and failure.
                try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
                    // A new Gson with the custom deserializer registered is built on each call, so
                    // the JSON is mapped by the explicit snake_case keys in the deserializer and
                    // not by field names.
                    SwazzleJsonConfiguration swazzleConfiguration =
                            new GsonBuilder().registerTypeAdapter(SwazzleJsonConfiguration.class,
                                    new SwazzleJsonConfigurationDeserializer()).create()
                                             .fromJson(reader, SwazzleJsonConfiguration.class);
                    logger.info(String.format("Custom Swazzle configuration found at {%s}.", configFile.getPath()));
                    return swazzleConfiguration;
                } catch (IOException | NullPointerException e) {
                    logger.error(String.format("Failed to build swazzle configuration from file {%s}.",
                            configFile.getPath()), e);
                }
            }

            return null;
        }

        /**
         * Returns <projectDir>/src/main/swazzler-config.json only if both the directory and the
         * file exist. For example, projectDir /work/app resolves to
         * /work/app/src/main/swazzler-config.json, and no other location is searched.
         */
        private static File getConfigFile(Project project) {
            String defaultProjectDirPath = String.format("%s/src/main", project.getProjectDir().getPath());

            if (new File(defaultProjectDirPath).exists()) {

                File file = new File(String.format("%s/%s", defaultProjectDirPath, SWAZZLER_CONFIG_FILE_NAME));
                if (file.exists()) {
                    return file;
                }
            }

            return null;
        }

        /**
         * Reads each known key on its own. Unknown keys are ignored, and an absent key leaves its
         * local value null.
         */
        public static class SwazzleJsonConfigurationDeserializer implements JsonDeserializer
                <SwazzleJsonConfiguration> {
            private static final String FORCE_INCREMENTAL_OVERWRITE_KEY = "force_incremental_overwrite";
            private static final String FORCE_OKHTTP_WRAPPER_INJECTION = "force_okhttp_wrapper_injection";
            private static final String FORCE_VOLLEY_WRAPPER_INJECTION = "force_volley_wrapper_injection";
            private static final String DISABLE_DEPENDENCY_INJECTION = "disable_dependency_injection";
            private static final String DISABLE_RN_BUNDLE_RETRIEVER = "disable_rn_bundle_retriever";
            private static final String ENCODE_EXTRACTED_FILE_NAMES = "encode_extracted_file_names";

            @Override
            public SwazzleJsonConfiguration deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context
            ) throws JsonParseException {
                // A root that is not a JSON object makes getAsJsonObject throw before any key is
                // read.
                JsonObject jsonObject = json.getAsJsonObject();
                Boolean forceIncrementalOverwrite = null;
                Boolean forceOkHttpWrapperInjection = null;
                Boolean forceVolleyWrapperInjection = null;
                Boolean disableDependencyInjection = null;
                Boolean disableRNBundleRetriever = null;
                Boolean encodeExtractedFileNames = null;

                // Each key has its own try so that the thrown SwazzlerException names the key that
                // failed and appends the cause's message. getAsBoolean throws for a JSON null or
                // an object, while a string primitive is parsed leniently: "true" gives true and
                // any other text gives false.
                try {
                    if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY)) {
                        forceIncrementalOverwrite = jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_INCREMENTAL_OVERWRITE_KEY, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION)) {
                        forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_OKHTTP_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION)) {
                        forceVolleyWrapperInjection = jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_VOLLEY_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_DEPENDENCY_INJECTION)) {
                        disableDependencyInjection = jsonObject.get(DISABLE_DEPENDENCY_INJECTION).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            DISABLE_DEPENDENCY_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_RN_BUNDLE_RETRIEVER)) {
                        disableRNBundleRetriever = jsonObject.get(DISABLE_RN_BUNDLE_RETRIEVER).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            DISABLE_RN_BUNDLE_RETRIEVER, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(ENCODE_EXTRACTED_FILE_NAMES)) {
                        encodeExtractedFileNames = jsonObject.get(ENCODE_EXTRACTED_FILE_NAMES).getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            ENCODE_EXTRACTED_FILE_NAMES, e.getLocalizedMessage()));
                }

                // Absent keys arrive here as null and are only turned into false by the getters of
                // SwazzlerConfiguration.
                return new SwazzleJsonConfiguration(
                        forceIncrementalOverwrite,
                        forceOkHttpWrapperInjection,
                        forceVolleyWrapperInjection,
                        disableDependencyInjection,
                        disableRNBundleRetriever,
                        encodeExtractedFileNames);
            }
        }
    }
}
