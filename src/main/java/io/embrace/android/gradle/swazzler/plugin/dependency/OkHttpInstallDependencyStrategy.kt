/*
 * Marks OkHttp versions below 3.3 as unsupported for the Embrace dependency this strategy
 * installs. The companion registrar adds a Gradle component metadata rule for the okhttp module.
 * The rule passes the Embrace dependency version into this class's injected constructor. The
 * version test uses the pattern declared at the end of the file.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

internal class OkHttpInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) : BaseInstallDependencyStrategy() {

  override val embraceDependencyMetadata =
    EmbraceDependencyMetadata.OkHttp(embraceDependencyVersion)

  override fun isDependencySupported(version: String): Boolean {
    // For example, "3.2.1" matches the pattern and gives false. "3.12.0" does not match, because
    // after "3." the pattern allows only one digit from 0 to 2, followed by a dot or the end.
    return !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches()
  }

  companion object Registrar : InstallDependencyStrategyRegistrar {
    override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
      component.withModule("com.squareup.okhttp3:okhttp", OkHttpInstallDependencyStrategy::class.java) {
        it.params(dependencyVersion)
      }
    }
  }
}

// Matches OkHttp versions below 3.3 (0.x - 2.x and 3.0 - 3.2).
private val OKHTTP3_VERSION_UNSUPPORTED = "^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$".toPattern()
