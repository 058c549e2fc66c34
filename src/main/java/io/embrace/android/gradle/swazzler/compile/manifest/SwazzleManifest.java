package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

import wellenia.BuildConfig;

/**
 * <p>
 * <code>SwazzleManifest</code> class. Contains a list of involved classes and interfaces that will be instrumented and its methods that will
 * be affected by the instrumentation process.
 * </p>
 *
 * @see ClassDirective
 * @see InterfaceDirective
 *
 * @deprecated This implementation is mainly an abstraction over the swaz.yaml files.
 */
@Deprecated
public final class SwazzleManifest {

	// Directive type constants
	static final int DIRECTIVE_TYPE_UNKNOWN = 0;
	static final int DIRECTIVE_TYPE_CLASS = 1;
	static final int DIRECTIVE_TYPE_INTERFACE = 2;

	// Logger
	private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

	// Constants
	private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

	// Member variables
    final String methodSuffix;
    final String version;
	final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

	/**
	 * <p>
	 * Constructor that reads the method suffix from the config.
	 * </p>
	 *
	 */
	public SwazzleManifest(final Config config) throws SwazzleManifestException {
        Validate.notNull(config, "Config is null.");

        methodSuffix = config.getSwazzlerMethodSuffix();
        // The version is the plugin's own rather than read from config, so the blank check below
        // can never fail as written.
        version = BuildConfig.VERSION;

        if (StringUtils.isBlank(methodSuffix)) {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        }

        if (StringUtils.isBlank(version)) {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }
	}

    public static SwazzleManifest buildManifest(
        final Config config,
        final boolean disableSwazzlingRules
    ) throws SwazzleManifestException {
        // Start time is taken before the constructor so the logged duration also covers suffix
        // validation.
        final long startTime = System.currentTimeMillis();
        final SwazzleManifest manifest = new SwazzleManifest(config);

        try {
            if (!disableSwazzlingRules) {
                // Every resource file under the configured directory is treated as yaml; one file
                // that is not a map, or whose map has neither or both of class and interface,
                // aborts the whole build.
                for (final String path : FileUtils.getResourceFiles(config.getSwazzlerManifestDir())) {
                    final Map<String, Object> map = new Yaml().load(
                        FileUtils.readFileFromResources("/" + path));

                    manifest.register(map);
                }

                logger.debug("Loaded swazzling rules from yaml files.");
            } else {
                logger.debug("Skipped loading swazzling rules from yaml files, because it's not necessary.");
            }

            logger.debug(String.format("Swazzle manifest successfully built in %dms.",
                System.currentTimeMillis() - startTime));
            return manifest;
        } catch (IOException e) {
            throw new SwazzleManifestException(
                "An exception was thrown while building the SwazzleManifest instance", e);
        }
    }

	/**
	 * <p>
	 * Evaluates a {@link Map} and determines the directive type.
	 *
	 * @param directive a {@link Map} that represents the directive to evaluate.
	 * @return the directive type, or <code>DIRECTIVE_TYPE_UNKNOWN</code> if the directive type
	 * could not be determined.
	 */
	static int getDirectiveType(Map<String, Object> directive) {
		// The two flags act as bits, so a map naming both a class and an interface sets 3, which
		// has two bits and falls back to unknown.
		int directiveType = DIRECTIVE_TYPE_UNKNOWN;

		if (directive.get("class") != null) {
			directiveType |= DIRECTIVE_TYPE_CLASS;
		}

		if (directive.get("interface") != null) {
			directiveType |= DIRECTIVE_TYPE_INTERFACE;
		}

		// Exactly one of class or interface must be present: neither gives 0, both give 3, and
		// both are rejected.
		return Integer.bitCount(directiveType) == 1
				? directiveType
				: DIRECTIVE_TYPE_UNKNOWN;
	}

	/**
	 * <p>
	 * Registers a directive, according to the supplied instance.
	 *
	 * @param directive the directive.
	 * @throws SwazzleManifestException in case the directive needs to be skipped.
	 */
	public void register(Map<String, Object> directive) throws SwazzleManifestException {
		if (directive == null) {
			throw new IllegalArgumentException("Directive map is null.");
		}

		// A null map is a programming error and raises IllegalArgumentException; a map of unknown
		// type raises the checked exception instead.
		switch (getDirectiveType(directive)) {
			case DIRECTIVE_TYPE_CLASS:
				// Add class
				final ClassDirective clazz = new ClassDirective(this, directive);
				// Keyed by name, so a later file that declares the same class replaces the earlier
				// directive.
				classes.put(clazz.getName(), clazz);
				break;

			case DIRECTIVE_TYPE_INTERFACE:
				// Add interface
				final InterfaceDirective iface = new InterfaceDirective(this, directive);
				interfaces.put(iface.getName(), iface);
				break;

			case DIRECTIVE_TYPE_UNKNOWN:
			default:
				throw new SwazzleManifestException(
						"Directive type could not be determined.");
		}
	}

	/**
	 * @return the classes map.
	 */
	public Map<String, ClassDirective> getClasses() {
		// Returns the live map, so callers can change the manifest's contents.
		return classes;
	}

	/**
	 * @return the interfaces map.
	 */
	public Map<String, InterfaceDirective> getInterfaces() {
		return interfaces;
	}

	/**
	 * @return the method suffix used for instrumentation.
	 */
	public String getMethodSuffix() {
		return methodSuffix;
	}

	/**
	 * @return the swazzle version of this manifest.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return a <code>String</code> representation of the <code>SwazzleManifest</code> instance.
	 */
	@Override
	public String toString() {
		return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
	}
}
