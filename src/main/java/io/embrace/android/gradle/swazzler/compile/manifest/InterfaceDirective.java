package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A swazzle rule for an interface: it applies to every class that implements it.
 */
public final class InterfaceDirective extends Directive {

    /**
     * The yaml key whose value names the interface; Directive reads the type name under it.
     */
    static final String KEY_INTERFACE = "interface";

    InterfaceDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
        throws SwazzleManifestException {
        super(manifest, directive, KEY_INTERFACE);
    }
}
