/*
 * Turns the variant filters configured in the swazzler extension into the set of variant names
 * whose swazzling is off. It builds one filter object per application variant and lets every
 * registered action change it.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;

public final class VariantUtils {

    private VariantUtils() {
    }

    /**
     * Runs the swazzler {} variant filters over the project's variants and returns, lower-cased,
     * the names of those whose swazzling a filter turned off.
     */
    public static Set<String> getDisabledVariants(final Project project,
        final SwazzlerExtension swazzlerExtension, final Logger logger) {
        Validate.notNull(project, "Project is null.");
        final Set<String> disabledVariants = new HashSet<>();
        // With no extension or no filters, every variant keeps swazzling, so the empty set is
        // returned without reading the Android extension.
        if (swazzlerExtension == null || swazzlerExtension.getVariantFilters().isEmpty()) {
            return disabledVariants;
        }
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        for (final ApplicationVariant variant : android.getApplicationVariants()) {
            final SwazzlerExtension.VariantFilter filter = new SwazzlerExtension.VariantFilter(
                variant.getName(), variant.getBuildType().getName(), variant.getFlavorName());
            // All actions run in list order on the same filter, and its state is read only once
            // they have all run.
            for (final Action<SwazzlerExtension.VariantFilter> action : swazzlerExtension.getVariantFilters()) {
                action.execute(filter);
            }
            if (!filter.isSwazzlingEnabled()) {
                logger.debug("Swazzling is disabled for variant=" + variant.getName());
                // Names are stored lower-cased, so freeDebug is stored as freedebug, and a lookup
                // must lower-case the variant name first to match.
                disabledVariants.add(variant.getName().toLowerCase());
            }
        }
        return disabledVariants;
    }
}
