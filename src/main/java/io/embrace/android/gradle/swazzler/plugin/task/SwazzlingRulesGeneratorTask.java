package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

/**
 * Stores the smart swazzling rules learned by a variant's transform.
 */
public class SwazzlingRulesGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

    @Override
    public void onRun() {
        // When nothing was learned in this build, storeRules logs a warning and returns false, and
        // the task still succeeds.
        context.getSmartSwazzlingManager().storeRules(variant.getName());
    }
}
