/*
 * Adds Embrace SDK artifacts to the project's "implementation" configuration when Gradle calls it
 * just before a dependency set resolves. The constructor turns EmbraceDependencyMetadata notations
 * into Gradle Dependency objects once, and beforeResolve reuses them. beforeResolve checks both
 * the resolving set and the implementation set, by group and name. If the core SDK is missing, it
 * adds the core SDK with its sources and javadoc. It adds the Volley and OkHttp wrappers when the
 * swazzler configuration forces them or when the resolving set holds a matching library. Errors in
 * beforeResolve are sent to SentryManager and rethrown, while a failed add or configuration lookup
 * is only logged and reported.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.jetbrains.annotations.Nullable;

/** Determine which Embrace SDK dependencies need to be added to this build. */
@Deprecated
public class DependencyManager implements DependencyResolutionListener {
  private static final Logger logger = Logger.newLogger(DependencyManager.class);
  /**
   * The group and artifact pairs below are compared exactly against Dependency.getGroup and
   * getName in the detection helpers.
   */
  static final String VOLLEY_ARTIFACT_ID = "volley";
  static final String VOLLEY_GROUP_ID = "com.android.volley";
  static final String OKHTTP3_ARTIFACT_ID = "okhttp";
  static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
  static final String RETROFIT_ARTIFACT_ID = "retrofit";
  static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
  static final String REACT_NATIVE_ARTIFACT_ID = "react-native";
  static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";

  // detects any OkHttp version below 3.3
  // examples: 2, 2.9, 2.9.20, 3.2.0
  static final Pattern OKHTTP3_VERSION_UNSUPPORTED =
      Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");

  // detects any retrofit version below 2
  // and the retrofit 2.0 version
  // examples: 1, 1.9, 2.0.2
  static final Pattern RETROFIT_VERSION_UNSUPPORTED =
      Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

  /**
   * Matched as a substring of the lowercased set name, so a set such as "debugCompileClasspath"
   * becomes "debugcompileclasspath" and is skipped.
   */
  private static final String IGNORED_DEPENDENCY_SET = "compileclasspath";

  // The dependencies set that the embrace-android-sdk should be added to.
  private static final String TARGET_DEPENDENCY_SET = "implementation";

  /**
   * These Dependency instances are built once in the constructor, and the same objects are added
   * to whichever implementation set lacks them.
   */
  final Context context;
  final Dependency embraceSdk;
  final Dependency embraceSources;
  final Dependency embraceJavadoc;
  final Dependency embraceOkHttpSdk;
  final Dependency embraceVolleySdk;

  /**
   * Any exception here is wrapped in DependencyException with the cause kept, including the one
   * Validate.notNull throws when context is null.
   */
  public DependencyManager(Context context) throws DependencyException {
    try {
      Validate.notNull(context, "Context is null.");

      this.context = context;

      logger.debug("Getting dependency handler");
      DependencyHandler dependencyHandler = context.getProject().getDependencies();

      //    for embrace core sdk code
      logger.debug("Getting config store");
      // core embrace sdk sources dependency
      String embraceDependencyNotation = new EmbraceDependencyMetadata.Core().gradleShortNomenclature();
      // The suffix goes on the end of the whole short notation string, not on any one part of it.
      String embraceSourceDependencyNotation = embraceDependencyNotation + "-sources";
      String embraceJavaDocDependencyNotation = embraceDependencyNotation + "-javadoc";

      // create only builds the Dependency from its notation; nothing is attached to a
      // configuration until beforeResolve calls addDependency.
      embraceSdk = dependencyHandler.create(embraceDependencyNotation);
      logger.debug("Embrace dependency sdk notation successfully created.");
      embraceSources = dependencyHandler.create(embraceSourceDependencyNotation);
      logger.debug("Embrace dependency sdk notation --sources successfully created.");
      embraceJavadoc = dependencyHandler.create(embraceJavaDocDependencyNotation);
      logger.debug("Embrace dependency sdk notation --javadoc successfully created.");

      // embrace volley sdk dependency
      String embraceVolleyDependencyNotation = new EmbraceDependencyMetadata.Volley().gradleShortNomenclature();
      embraceVolleySdk = dependencyHandler.create(embraceVolleyDependencyNotation);
      logger.debug("Embrace volley dependency sdk notation successfully created.");

      // embrace okhttp sdk dependency
      String embraceOkHttp3DependencyNotation = new EmbraceDependencyMetadata.OkHttp().gradleShortNomenclature();
      embraceOkHttpSdk = dependencyHandler.create(embraceOkHttp3DependencyNotation);
      logger.debug("Embrace okhttp dependency sdk notation successfully created.");

    } catch (Exception ex) {
        throw new DependencyException("An exception was thrown while initializing the DependencyManager.", ex);
    }
  }

  @Override
  public void beforeResolve(ResolvableDependencies dependencies) {
    logger.debug("beforeResolve() called");
      // Any exception below is reported to Sentry and then rethrown unchanged, so it still reaches
      // Gradle's resolution.
      try {
        //  Embrace injection for different use cases:
        // 1) Volley or OkHttp3 not detected => don't inject any dependencies
        // 2) Volley or OkHttp3 detected but wrapper injection not forced => inject only the detected
        // wrapper
        // 3) wrapper injection is forced => inject specified wrapper dependency
        if (dependencies.getName().toLowerCase().contains(IGNORED_DEPENDENCY_SET)) {
          logger.debug("Dependencies=" + dependencies.getName() + " ignored");
          return;
        }

        // list of all dependencies that can be added to
        DependencySet configurationDependencies = dependencies.getDependencies();
        logger.debug("Configuration dependencies obtained.");
        logDependencySet(configurationDependencies);

        // if implementations set found, list of all dependencies of top level
        DependencySet implementationDependencies =
            tryGetDependencyProvider(TARGET_DEPENDENCY_SET);
        // This may be null when the implementation configuration cannot be looked up;
        // hasDependency skips null sets.
        logger.debug("Implementation dependencies obtained.");
        logDependencySet(implementationDependencies);

        // add embrace-sdk dependency to the implementation set
        // and sources
        if (!hasDependency(embraceSdk, configurationDependencies, implementationDependencies)) {
          // The core SDK is looked for in both sets, and sources and javadoc are added only when
          // the core SDK itself is absent.
          logger.debug("Embrace sdk dependency not found, will try to add it.");
          addDependency(configurationDependencies, implementationDependencies, embraceSdk);
          // sources
          addDependency(configurationDependencies, implementationDependencies, embraceSources);
          // javadoc
          addDependency(configurationDependencies, implementationDependencies, embraceJavadoc);
        }

        // add the correct embrace wrapper (based on whether they're using volley or okhttp)
        // Only applies if they haven't yet included the dependency that we are checking against
        if (!hasDependency(embraceVolleySdk, implementationDependencies, configurationDependencies)) {
          // The argument order differs from the core check, but hasDependency scans every set it
          // is given, so the order has no effect.
          logger.debug("Embrace volley sdk dependency not found.");

          // The force flag takes precedence, so the wrapper is added even when no Volley library
          // is present.
          if (context.getSwazzlerConfiguration().isForceVolleyWrapperInjection()) {
            logger.debug("Forcing Volley dependency import based on configuration setting.");
            addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
          }
          else { // handle cases 1) and 2) above
            // Detection scans only the resolving set, not the implementation set.
            boolean hasVolleyDependency = configurationDependencies.stream().anyMatch(
                DependencyManager::isVolleyDependency);
            // only inject the wrappers that are necessary and setup graph correctly
            if (hasVolleyDependency) {
              logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(embraceVolleySdk));
              addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
            }
            else {
              logger.debug("Volley not detected in project. Skipping importing Embrace Volley dependency" + toString(embraceVolleySdk));
            }
          }
        } else {
          // Reached when the wrapper is already declared, so nothing is added.
          logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(embraceVolleySdk));
        }

        // Same structure as the Volley branch, but detection goes through isOkHttp3Library, which
        // also accepts Retrofit and React Native.
        if (!hasDependency(embraceOkHttpSdk, implementationDependencies, configurationDependencies)) {
          if (context.getSwazzlerConfiguration().isForceOkHttpWrapperInjection()) {
            logger.debug("Forcing OkHttp dependency import based on configuration setting.");
            addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
          }
          else {
            // For example, okhttp 3.2.0 alone does not trigger injection, but adding retrofit
            // 2.5.0 to the same set does.
            boolean hasOkHttpDependency = configurationDependencies.stream().anyMatch(
                DependencyManager::isOkHttp3Library);

            // only inject the wrappers that are necessary and setup graph correctly
            if (hasOkHttpDependency) {
              logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk));
              addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
            }
            else {
              logger.debug(
                  "OkHttp not detected in project. Skipping importing Embrace Volley dependency "
                      + toString(embraceOkHttpSdk));
            }
          }
        } else {
          logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk));
        }
      } catch (Exception ex) {
        // Reported before rethrowing so the failure is recorded even though the build then fails.
        SentryManager.getInstance().sendException(ex);
        throw ex;
      }
  }

  /**
   * All injection happens before resolution; once resolved, the set takes no more changes.
   */
  @Override
  public void afterResolve(ResolvableDependencies dependencies) {
    // not used
  }

  /**
   * The version is ignored, so any Volley release counts.
   */
  private static boolean isVolleyDependency(Dependency dependency) {
    boolean isVolley =
        VOLLEY_GROUP_ID.equals(dependency.getGroup())
            && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
    logDependencyMatch(dependency, "volley", isVolley);

    return isVolley;
  }

  /**
   * A blank or null version fails the isBlank test before the matcher runs. "3.2.0" matches the
   * 3.0–3.2 branch and is unsupported, while "3.3" and "4.9.0" match neither branch and are
   * supported.
   */
  static boolean isSupportedOkHttp3Library(Dependency dependency) {
    String version = dependency.getVersion();
    boolean isSupportedOkHttp3 =
        !StringUtils.isBlank(version)
            && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
            && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
            && !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
    logDependencyMatch(dependency, "supportedOkHttp3", isSupportedOkHttp3);

    return isSupportedOkHttp3;
  }

  /**
   * True if any one of the three checks passes; each check logs its own result as well.
   */
  private static boolean isOkHttp3Library(Dependency dependency) {
    boolean isOkhttp3 =
        isSupportedOkHttp3Library(dependency) ||
            isSupportedRetrofitLibrary(dependency) ||
            isReactNativeProject(dependency);

    logDependencyMatch(dependency, "OkHttp3", isOkhttp3);

    return isOkhttp3;
  }

  /**
   * "2.0.2" matches the 2.0 branch and is rejected, while "2.1.0" and a bare "2" match neither
   * branch and are accepted.
   */
  static boolean isSupportedRetrofitLibrary(Dependency dependency) {
    String version = dependency.getVersion();
    boolean isSupportedRetrofit =
        !StringUtils.isBlank(version)
            && RETROFIT_GROUP_ID.equals(dependency.getGroup())
            && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
            && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
    logDependencyMatch(dependency, "supportedRetrofit", isSupportedRetrofit);

    return isSupportedRetrofit;

  }

  /**
   * Any non-blank version is accepted; no version range is checked.
   */
  private static boolean isReactNativeProject(Dependency dependency) {
    boolean isReactNative =
        !StringUtils.isBlank(dependency.getVersion())
          && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
          && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());

    logDependencyMatch(dependency, "reactNative", isReactNative);
    return isReactNative;
  }

  /**
   * Called by every detection helper, so each candidate produces one debug line per check.
   */
  private static void logDependencyMatch(Dependency targetDependency, String dependencyWanted, boolean match) {
    logger.debug(String.format("Dependency=%s %s %s", targetDependency.getName(), match ? "is" : "is not", dependencyWanted));
  }

  /**
   * The output keeps a trailing comma, for example "Dependencies: [a,b,]".
   */
  private void logDependencySet(DependencySet dependencySet) {
    if (dependencySet != null) {
      StringBuilder sb = new StringBuilder("Dependencies: [");
      for (Dependency dependency : dependencySet) {
        sb.append(dependency.getName()).append(",");
      }
      sb.append("]");
      logger.debug(sb.toString());
    } else {
      logger.debug("Dependency set is null.");
    }
  }

  /**
   * Matches on name and group only, so a different version of the same artifact counts as present.
   * It returns at the first match and skips null sets and null entries.
   */
  private boolean hasDependency(Dependency dependency, DependencySet... dependencySets) {
    for (DependencySet set : dependencySets) {
      // the implementation set may be missing
      if (set == null) {
        continue;
      }
      for (Dependency dep : set) {
        if (dep == null) {
          continue;
        }

        if (dependency.getName().equals(dep.getName())
            && dependency.getGroup().equals(dep.getGroup())) {
          logger.debug("Has dependency " + dep.getName());
          return true;
        }
      }
    }
    logger.debug("Does not have dependency " + dependency.getName());
    return false;
  }

  private void addDependency(
      DependencySet configurationDependencies,
      DependencySet targetDependencies,
      Dependency dependency) {
    // The lookup result is only logged; the add below is attempted either way, and
    // configurationDependencies is used only for this lookup.
    if (!hasDependency(dependency, configurationDependencies, targetDependencies)) {
        logger.debug("No dependency found in addDependency()");
    }
    logger.debug("Adding dependency: " + toString(dependency));
    try {
      // Any failure, including a null target set, is logged as a warning, reported to Sentry and
      // swallowed, so beforeResolve carries on with the next artifact.
      targetDependencies.add(dependency);
    } catch (Exception ex) {
      logger.warn(
              String.format("Unable to add dependency %s: %s ", toString(dependency), ex.getMessage()));
      SentryManager.getInstance().sendException(ex);
      return;
    }

    logger.info(String.format("Dependency=%s successfully added into project", toString(dependency)));
  }

  private static String toString(Dependency dependency) {
    // Gives "group:name:version", and any null part prints as "null".
    return dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion();
  }

  @Nullable
  private DependencySet tryGetDependencyProvider(String dependency) {
    try {
      // named(...).get() throws when no configuration has that name; the catch then logs it,
      // reports it and returns null, which callers must allow for.
      return context
              .getProject()
              .getConfigurations()
              .named(dependency)
              .get()
              .getDependencies();
    } catch (Exception ex) {
      logger.warn(
              String.format("Unable to retrieve dependencies for configuration %s: %s", dependency, ex.getMessage()));
      SentryManager.getInstance().sendException(ex);
      return null;
    }
  }
}
