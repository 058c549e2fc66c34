/*
 * Lets Gradle apply this strategy to every Volley module version. The companion registrar adds a
 * component metadata rule for the volley module, and the rule passes the Embrace dependency
 * version into the injected constructor.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

internal class VolleyInstallDependencyStrategy @Inject constructor(
  embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

  override val embraceDependencyMetadata =
    EmbraceDependencyMetadata.Volley(embraceDependencyVersion)

  override fun isDependencySupported(version: String): Boolean {
    // No Volley version is reported as unsupported.
    return true
  }

  companion object Registrar : InstallDependencyStrategyRegistrar {
    override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
      component.withModule("com.android.volley:volley", VolleyInstallDependencyStrategy::class.java) {
        it.params(dependencyVersion)
      }
    }
  }
}
