/*
 * Gradle component metadata rule that, when a subclass accepts the matched component's version,
 * adds one embrace dependency to every variant of that component and otherwise only logs a
 * warning. Subclasses supply the dependency coordinates and the version test, and execute combines
 * them.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

@CacheableRule
abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {
    internal val logger = Logger.newLogger(BaseInstallDependencyStrategy::class.java)

    protected abstract val embraceDependencyMetadata: EmbraceDependencyMetadata

    /**
     * Decides whether the dependency gets installed for the given version.
     */
    abstract fun isDependencySupported(version: String): Boolean

    override fun execute(metadataContext: ComponentMetadataContext) = with(metadataContext.details) {
        when {
            // The test runs on the version of the component this rule is processing, not on the
            // embrace SDK version.
            isDependencySupported(id.version) -> metadataContext.details.allVariants { variantMetadata ->
                variantMetadata.withDependencies { dependencies ->
                    dependencies.add(embraceDependencyMetadata.gradleShortNomenclature())
                    logger.info("Successfully added ${embraceDependencyMetadata.gradleShortNomenclature()} as a dependency")
                }
            }
            else -> {
                // Unsupported versions leave the component's metadata unchanged.
                logger.warn(
                    "Will not add embrace dependency ${embraceDependencyMetadata.gradleShortNomenclature()} because we do not support ${id.group}:${id.name}:${id.version}"
                )
            }
        }
    }
}
