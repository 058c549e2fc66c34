package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A swazzle rule for a class: it applies to that class and to every class that extends it.
 */
public final class ClassDirective extends Directive {

    /**
     * The yaml key whose value names the class; Directive reads the type name under it.
     */
    static final String KEY_CLASS = "class";

    ClassDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
        throws SwazzleManifestException {
        super(manifest, directive, KEY_CLASS);
    }
}
