package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

/**
 * Removes what the plugin left in the project's build for a variant.
 */
public class EmbraceProjectCleanTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

    @Override
    public void onRun() {
        // Deletes the variant's whole folder, so its next transform looks at every input again.
        context.getSmartSwazzlingManager().cleanProject(variant.getName());
    }
}
