/*
 * Contract for hooking a strategy into Gradle component metadata rules with a dependency version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

interface InstallDependencyStrategyRegistrar {
  fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String)
}
