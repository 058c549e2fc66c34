package io.embrace.android.gradle.swazzler.compile.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * What a class or interface directive holds: the type it names, in binary form such as
 * okhttp3.OkHttpClient$Builder, and the methods it affects. Each method is a map of
 * name, descriptor and hook; the hook is a static method, as owner.method, that runs before the
 * original method with the instance and the method's arguments.
 */
public abstract class Directive implements Serializable {

    static final String KEY_METHODS = "methods";
    static final String KEY_METHOD_NAME = "name";
    static final String KEY_METHOD_DESCRIPTOR = "descriptor";
    static final String KEY_METHOD_HOOK = "hook";

    private final String name;
    private final List<Method> methods;

    Directive(final SwazzleManifest manifest, final Map<String, Object> directive, final String typeKey)
        throws SwazzleManifestException {
        // Surrounding spaces are dropped, so " okhttp3.Call " names okhttp3.Call.
        this.name = String.valueOf(directive.get(typeKey)).trim();
        final Object methodList = directive.get(KEY_METHODS);
        // A missing, non-list or empty methods entry is rejected: a directive must affect at least
        // one method.
        if (!(methodList instanceof List) || ((List<?>) methodList).isEmpty()) {
            throw new SwazzleManifestException(
                String.format("Directive %s has no methods.", name));
        }
        final List<Method> parsed = new ArrayList<>();
        for (final Object entry : (List<?>) methodList) {
            if (!(entry instanceof Map)) {
                throw new SwazzleManifestException(
                    String.format("Directive %s has a method that is not a map.", name));
            }
            parsed.add(new Method((Map<?, ?>) entry, name));
        }
        // Read-only, so no caller can change the methods of a directive that many classes share.
        this.methods = Collections.unmodifiableList(parsed);
    }

    /**
     * The type's binary name, such as okhttp3.OkHttpClient$Builder.
     */
    public String getName() {
        return name;
    }

    /**
     * The type's internal name, such as okhttp3/OkHttpClient$Builder.
     */
    public String getInternalName() {
        // Binary names already use $ for nested types, so only the dots change.
        return name.replace('.', '/');
    }

    public List<Method> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return String.format("{name=%s, methods=%s}", name, methods);
    }

    /**
     * One method a directive affects.
     */
    public static final class Method implements Serializable {

        private final String name;
        private final String descriptor;
        private final String hookOwner;
        private final String hookName;

        Method(final Map<?, ?> method, final String directiveName) throws SwazzleManifestException {
            // A value that is not a string makes these casts throw ClassCastException rather than
            // SwazzleManifestException.
            this.name = (String) method.get(KEY_METHOD_NAME);
            this.descriptor = (String) method.get(KEY_METHOD_DESCRIPTOR);
            final String hook = (String) method.get(KEY_METHOD_HOOK);
            // The hook needs at least one dot to split into owner and method.
            if (StringUtils.isAnyBlank(name, descriptor, hook) || !hook.contains(".")) {
                throw new SwazzleManifestException(String.format(
                    "Directive %s has a method without name, descriptor or owner.method hook: %s",
                    directiveName, method));
            }
            // Split at the last dot: "a.b.Hooks.onCall" gives owner a/b/Hooks and name onCall.
            this.hookOwner = hook.substring(0, hook.lastIndexOf('.')).replace('.', '/');
            this.hookName = hook.substring(hook.lastIndexOf('.') + 1);
        }

        public String getName() {
            return name;
        }

        public String getDescriptor() {
            return descriptor;
        }

        /**
         * The hook's owner as an internal name, such as io/embrace/android/sdk/SwazzleHooks.
         */
        public String getHookOwner() {
            return hookOwner;
        }

        public String getHookName() {
            return hookName;
        }

        @Override
        public String toString() {
            // Name plus descriptor, such as onResponse(Lokhttp3/Call;Lokhttp3/Response;)V, the
            // same key SwazzleClassVisitor matches on.
            return name + descriptor;
        }
    }
}
