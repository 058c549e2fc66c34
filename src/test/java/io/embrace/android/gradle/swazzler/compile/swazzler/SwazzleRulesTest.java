/*
 * Builds a manifest with a class directive on Base and an interface directive on Scaler, both
 * hooking scale(ID)J to Hooks.onScale. It checks which directives SwazzleMatcher returns for
 * several supertype lists. It also checks that classes rewritten by SwazzleClassVisitor, once
 * loaded through a loader that prefers them, call the hook with the receiver and arguments and
 * still return the original result. hookCalls is static state shared between the hook and the
 * assertions.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.Directive;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The swazzle rules: which directives match a class, and what swazzled code does when it runs.
 */
class SwazzleRulesTest {

    private static final String BASE = Base.class.getName();
    private static final String SCALER = Scaler.class.getName();
    /**
     * Filled by Hooks.onScale from swazzled code; each entry holds the receiver, count and factor
     * of one call.
     */
    private static final List<Object[]> hookCalls = new ArrayList<>();

    public interface Scaler {
        long scale(int count, double factor);
    }

    public static class Base implements Scaler {
        @Override
        public long scale(final int count, final double factor) {
            return (long) (count * factor);
        }
    }

    public static class Derived extends Base {
        @Override
        public long scale(final int count, final double factor) {
            return super.scale(count, factor) + 1;
        }
    }

    public static final class Hooks {
        public static void onScale(final Scaler scaler, final int count, final double factor) {
            hookCalls.add(new Object[]{scaler, count, factor});
        }
    }

    private static SwazzleManifest manifest() throws Exception {
        final SwazzleManifest manifest = new SwazzleManifest(new Config.Builder().build());
        // (ID)J is the JVM descriptor of scale(int, double) returning long; the hook is given as
        // the hook class's binary name plus the method name.
        final List<Object> methods = List.of(Map.of("name", "scale", "descriptor", "(ID)J", "hook", Hooks.class.getName() + ".onScale"));
        // The same method list is registered under a class key for Base and an interface key for
        // Scaler, so each test can fetch one directive of each kind.
        manifest.register(new HashMap<>(Map.of("class", BASE, "methods", methods)));
        manifest.register(new HashMap<>(Map.of("interface", SCALER, "methods", methods)));
        return manifest;
    }

    @Test
    void aClassDirectiveMatchesItsClassAndSubclassesAnInterfaceDirectiveItsImplementations() throws Exception {
        final SwazzleManifest manifest = manifest();
        final Directive base = manifest.getClasses().get(BASE);
        final Directive scaler = manifest.getInterfaces().get(SCALER);
        final List<String> object = List.of("java.lang.Object");
        // Base matches both directives, its own class one first, then Scaler through its interface
        // list; the class is passed as a slash-separated internal name and still matches the
        // dotted key.
        assertEquals(List.of(base, scaler), SwazzleMatcher.match(manifest, BASE.replace('.', '/'), object, List.of(SCALER)));
        // A subclass matches through the superclass list the caller supplies.
        assertEquals(List.of(base), SwazzleMatcher.match(manifest, "a.Sub", List.of(BASE, "java.lang.Object"), List.of()));
        assertEquals(List.of(scaler), SwazzleMatcher.match(manifest, "a.Impl", object, List.of("a.Other", SCALER)));
        // The interface itself, with no supertypes listed, matches nothing.
        assertEquals(List.of(), SwazzleMatcher.match(manifest, SCALER, List.of(), List.of()));
        assertEquals(List.of(), SwazzleMatcher.match(manifest, "a.Other", object, List.of("java.lang.Runnable")));
    }

    @Test
    void aSwazzledMethodCallsTheHookWithTheInstanceAndArgumentsThenItsOriginal() throws Exception {
        final SwazzleManifest manifest = manifest();
        final Map<String, byte[]> swazzled = new HashMap<>();
        for (final Class<?> type : new Class<?>[]{Base.class, Derived.class}) {
            // The resource name is the class name without its package, e.g.
            // SwazzleRulesTest$Base.class, read beside the test class.
            try (InputStream in = type.getResourceAsStream(type.getName().substring(type.getPackageName().length() + 1) + ".class")) {
                // Only the interface directive is applied to both classes, passed directly rather
                // than found by the matcher.
                swazzled.put(type.getName(), SwazzleClassVisitor.swazzle(in.readAllBytes(),
                    List.of(manifest.getInterfaces().get(SCALER)), manifest.getMethodSuffix()));
            }
        }
        final ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                // Each swazzled class is defined once and removed from the map; every other name,
                // Scaler and Hooks included, goes to the parent, so the cast below works and the
                // hook writes to the same hookCalls the test reads.
                final byte[] bytes = swazzled.remove(name);
                return bytes == null ? super.loadClass(name, resolve) : defineClass(name, bytes, 0, bytes.length);
            }
        };
        // Loading Derived here makes this loader resolve its superclass too, so the swazzled Base
        // is picked up as well.
        final Scaler derived = (Scaler) loader.loadClass(Derived.class.getName()).getConstructor().newInstance();

        // 3 * 2.5 rounds down to 7, plus 1; the hook runs in Derived's method, then in Base's (super).
        assertEquals(8L, derived.scale(3, 2.5));
        assertEquals(2, hookCalls.size());
        for (final Object[] call : hookCalls) {
            // Base's call records the Derived instance as receiver too; count and factor arrive
            // boxed as Integer and Double, so list equality holds.
            assertEquals(List.of(derived, 3, 2.5), List.of(call));
        }
    }
}
