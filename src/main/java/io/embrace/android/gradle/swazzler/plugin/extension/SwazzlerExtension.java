/*
 * Holds the swazzler {} options as Gradle properties and keeps the variant filters the script
 * declares, for readers such as SwazzlerConfiguration.buildFrom. Nothing here acts on the values.
 * A VariantFilter carries one variant's name, build type and flavor, plus a switch that the filter
 * actions can turn off.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/**
 * The swazzler {} block of an app's build script, read by SwazzlerConfiguration.buildFrom.
 */
public class SwazzlerExtension {

    private final Property<Boolean> forceIncrementalOverwrite;
    private final Property<Boolean> forceOkHttpWrapperInjection;
    private final Property<Boolean> forceVolleyWrapperInjection;
    private final Property<Boolean> disableDependencyInjection;
    private final Property<Boolean> disableRNBundleRetriever;
    private final Property<Boolean> encodeExtractedFileNames;
    private final Property<Boolean> useNewDependencyInstaller;
    private final ListProperty<String> jarSkipList;
    private final ListProperty<String> classSkipList;
    /**
     * This is a plain list, not a Gradle property. Filters are kept in the order variantFilter was
     * called, and the same action added twice is kept twice.
     */
    private final List<Action<VariantFilter>> variantFilters = new ArrayList<>();

    @Inject
    public SwazzlerExtension(final Project project) {
        final ObjectFactory objects = project.getObjects();
        // None of these flags has a convention, so each reads as unset rather than false until the
        // script sets it. Readers need orNull or their own default instead of get().
        this.forceIncrementalOverwrite = objects.property(Boolean.class);
        this.forceOkHttpWrapperInjection = objects.property(Boolean.class);
        this.forceVolleyWrapperInjection = objects.property(Boolean.class);
        this.disableDependencyInjection = objects.property(Boolean.class);
        this.disableRNBundleRetriever = objects.property(Boolean.class);
        this.encodeExtractedFileNames = objects.property(Boolean.class);
        this.useNewDependencyInstaller = objects.property(Boolean.class);
        this.jarSkipList = objects.listProperty(String.class);
        this.classSkipList = objects.listProperty(String.class);
    }

    public Property<Boolean> getForceIncrementalOverwrite() {
        return forceIncrementalOverwrite;
    }

    public Property<Boolean> getForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection;
    }

    public Property<Boolean> getForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection;
    }

    public Property<Boolean> getDisableDependencyInjection() {
        return disableDependencyInjection;
    }

    public Property<Boolean> getDisableRNBundleRetriever() {
        return disableRNBundleRetriever;
    }

    public Property<Boolean> getEncodeExtractedFileNames() {
        return encodeExtractedFileNames;
    }

    public Property<Boolean> getUseNewDependencyInstaller() {
        return useNewDependencyInstaller;
    }

    public ListProperty<String> getJarSkipList() {
        return jarSkipList;
    }

    public ListProperty<String> getClassSkipList() {
        return classSkipList;
    }

    /**
     * Runs for every variant; a filter that turns swazzling off for a variant leaves its classes
     * as they are.
     */
    public void variantFilter(final Action<VariantFilter> filter) {
        variantFilters.add(filter);
    }

    public List<Action<VariantFilter>> getVariantFilters() {
        // Returns the list itself, so whatever a caller adds or removes changes the filters this
        // extension holds.
        return variantFilters;
    }

    /**
     * One variant, as a variant filter sees it.
     */
    public static class VariantFilter {

        private final String name;
        private final String buildType;
        private final String flavorName;
        /**
         * Starts true, so a variant stays swazzled unless a filter sets this to false. Whatever
         * value is set last is the one that stands.
         */
        private boolean swazzlingEnabled = true;

        /**
         * Name, build type and flavor are fixed at creation; only swazzlingEnabled can change
         * afterwards.
         */
        public VariantFilter(final String name, final String buildType, final String flavorName) {
            this.name = name;
            this.buildType = buildType;
            this.flavorName = flavorName;
        }

        public String getName() {
            return name;
        }

        public String getBuildType() {
            return buildType;
        }

        public String getFlavorName() {
            return flavorName;
        }

        public boolean isSwazzlingEnabled() {
            return swazzlingEnabled;
        }

        public void setSwazzlingEnabled(final boolean swazzlingEnabled) {
            this.swazzlingEnabled = swazzlingEnabled;
        }
    }
}
