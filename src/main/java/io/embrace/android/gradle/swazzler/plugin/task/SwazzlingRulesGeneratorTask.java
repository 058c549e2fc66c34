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
        throw new UnsupportedOperationException(
            "SwazzlingRulesGeneratorTask waits for the issue on legacy swazzling through AGP's Transform API (J8).");
    }
}
