package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.Directive;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Finds the swazzle rules of a manifest that match a class: a class directive matches the class it
 * names and every class that extends it; an interface directive matches every class that
 * implements it, itself or through a superclass.
 */
public final class SwazzleMatcher {

    private SwazzleMatcher() {
    }

    /**
     * Takes names in binary (a.b.C$D) or internal (a/b/C$D) form. The superclasses and interfaces
     * are all of them, up the whole hierarchy, as AGP's ClassData gives them. Returns the class
     * directives first, then the interface directives; empty when no rule matches.
     */
    public static List<Directive> match(
        final SwazzleManifest manifest,
        final String className,
        final Collection<String> superClasses,
        final Collection<String> interfaces) {
        Validate.notNull(manifest, "Manifest is null.");
        Validate.notBlank(className, "Class name is null or blank.");

        final List<Directive> directives = new ArrayList<>();
        // Lookups use the dotted form: an internal name such as okhttp3/Call becomes okhttp3.Call.
        final ClassDirective own = manifest.getClasses().get(className.replace('/', '.'));
        if (own != null) {
            directives.add(own);
        }
        // Null superclass or interface collections are treated as empty.
        if (superClasses != null) {
            for (final String superClass : superClasses) {
                // The order built here decides which directive wins in SwazzleClassVisitor when
                // two name the same method: the class's own rule, then its superclasses', then
                // interface rules.
                final ClassDirective directive = manifest.getClasses().get(superClass.replace('/', '.'));
                if (directive != null) {
                    directives.add(directive);
                }
            }
        }
        if (interfaces != null) {
            for (final String iface : interfaces) {
                // For RetryingCallback this includes okhttp3.Callback, implemented by
                // FetchCallback, so the interface rule matches it.
                final InterfaceDirective directive = manifest.getInterfaces().get(iface.replace('/', '.'));
                if (directive != null) {
                    directives.add(directive);
                }
            }
        }
        return directives;
    }
}
