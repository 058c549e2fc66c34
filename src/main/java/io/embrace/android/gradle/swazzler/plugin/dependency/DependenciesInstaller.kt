/*
 * Hooks into the implementation configuration so that, when its dependencies are prepared, the
 * embrace core SDK is added if the build script has not declared it. Every registered install
 * strategy then receives the core SDK version. installDependencies drives the flow:
 * installEmbraceCoreSdk uses findInstalledEmbraceSdk to detect a declared version, and the
 * strategies are registered on the component metadata handler. Nothing happens when dependency
 * injection is disabled in the swazzler configuration.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrars that installDependencies uses when the caller passes none.
 */
val installStrategies = setOf<InstallDependencyStrategyRegistrar>(
    OkHttpInstallDependencyStrategy.Registrar,
    VolleyInstallDependencyStrategy.Registrar
)

fun Project.installDependencies(
    swazzlerConfiguration: SwazzlerConfiguration,
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    if (swazzlerConfiguration.isDependencyInjectionDisabled) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    configurations.named("implementation").configure { configuration ->
        // withDependencies fails with InvalidUserDataException when something has already
        // resolved the configuration; the error log explains the cause and the fallback.
        try {
            // withDependencies defers the lambda until the configuration's dependencies are
            // needed, so the core SDK lookup sees what the build script declared by then.
            configuration.withDependencies { nonResolvedDependencies ->
                val embraceCoreSdk = installEmbraceCoreSdk(nonResolvedDependencies)
                with(project) {
                    dependencies.components { componentMetadataHandler ->
                        installDependenciesStrategies.forEach { strategy ->
                            strategy.register(componentMetadataHandler, embraceCoreSdk.version)
                            logger.debug("Dependency install strategy ${strategy::class.java} successfully registered")
                        }
                    }
                }
            }
        } catch (e: InvalidUserDataException) {
            logger.error(
                "This happens because someone that gets executed before swazzler-plugin is resolving dependencies (either explicit or implicitly) at configuration time. We recommend to find who's doing that, and fix it. Gradle does not recommend resolving dependencies during configuration phase.\n" +
                    "As a workaround, we can rollback to use previous dependency manager strategy by adding the following to app/build.gradle:\n" +
                    "swazzler {\n" +
                    "\tuseNewDependencyInstaller = false\n" +
                    "}"
            )

            // Rethrown after logging, so the build still fails with the original error.
            throw e
        }
    }
}

internal fun Project.installEmbraceCoreSdk(nonResolvedDependencies: DependencySet): EmbraceDependencyMetadata {
    val installedEmbraceSdk = findInstalledEmbraceSdk(nonResolvedDependencies)
    // Null and blank both count as absent. For example, a declaration without a version yields
    // null, and the default core SDK is added anyway.
    return if (installedEmbraceSdk.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        EmbraceDependencyMetadata.Core().also { guess ->
            val embraceSdkDependency = dependencies.create(guess.gradleShortNomenclature())
            nonResolvedDependencies.add(embraceSdkDependency)

            logger.info("${guess.gradleShortNomenclature()} successfully installed")
        }
    } else {
        logger.info("embrace-android-sdk will not be automatically installed because it has already been added with version=$installedEmbraceSdk")
        logger.debug("If any other embrace dependency gets installed will use version=$installedEmbraceSdk")

        // The returned metadata carries the user's version, so the strategies align with it.
        EmbraceDependencyMetadata.Core(installedEmbraceSdk)
    }
}

private fun findInstalledEmbraceSdk(dependencySet: DependencySet): String? {
    val embraceSdkDependency = EmbraceDependencyMetadata.Core()
    // Matches on group and artefact only, and the first match wins if the SDK is declared more
    // than once.
    return dependencySet
        .firstOrNull { it.group == embraceSdkDependency.group && it.name == embraceSdkDependency.artefact }
        ?.version
}
