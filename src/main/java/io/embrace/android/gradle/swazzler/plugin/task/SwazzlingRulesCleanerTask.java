package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

/**
 * Deletes the smart swazzling rules stored for a variant, before its transform.
 */
public class SwazzlingRulesCleanerTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

    @Override
    public void onRun() {
        // The result is ignored. Having no rules file to delete is not an error, and learned rules
        // are dropped either way.
        context.getSmartSwazzlingManager().cleanRules(variant.getName());
    }
}
