package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;

import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Swazzles the classes of the whole app through AGP's Transform API. Its name makes AGP's task
 * transformClassesWithSwazzleFor&lt;Variant&gt;.
 */
public class SwazzleTransform extends Transform {

    private static final String NAME = "Swazzle";

    private final Context context;
    private final AppExtension androidExtension;

    public SwazzleTransform(final Context context, final AppExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    @Override
    public void transform(final TransformInvocation invocation) {
        throw new UnsupportedOperationException(
            "SwazzleTransform waits for the issue on legacy swazzling through AGP's Transform API (J8).");
    }
}
