/*
 * Holds three settings: the symbol store host URL, the method suffix and the manifest directory. A
 * Config can only be made through its nested Builder, since the constructor is private. The
 * Builder starts from the default constants, its chainable setters change its own fields, and
 * build() copies the current values into a new read-only Config.
 */
package io.embrace.android.gradle.swazzler.config

internal const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://dsym-store.emb-api.com"
/**
 * The escaped dollar sign keeps "$swazzle" as literal text instead of a Kotlin string template.
 */
internal const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"
internal const val DEFAULT_SWAZZLER_MANIFEST_DIR = "swazzle"

/**
 * Config API for Swazzler
 */
class Config private constructor(
    val symbolStoreHostUrl: String,
    val swazzlerMethodSuffix: String,
    val swazzlerManifestDir: String
) {

  /**
   * The setters change this builder's own fields, so a builder reused after build() carries those
   * values into later builds.
   */
  data class Builder(
      var symbolStoreHostUrl: String = DEFAULT_SYMBOL_STORE_HOST_URL,
      var swazzlerMethodSuffix: String = DEFAULT_SWAZZLER_METHOD_SUFFIX,
      var swazzlerManifestDir: String = DEFAULT_SWAZZLER_MANIFEST_DIR
  ) {

    fun symbolStoreHostUrl(url: String): Builder {
      symbolStoreHostUrl = url
      return this
    }

    fun swazzlerMethodSuffix(suffix: String): Builder {
      swazzlerMethodSuffix = suffix
      return this
    }

    fun swazzlerManifestDir(dir: String): Builder {
      swazzlerManifestDir = dir
      return this
    }

    fun build(): Config {
      return Config(symbolStoreHostUrl, swazzlerMethodSuffix, swazzlerManifestDir)
    }
  }
}
