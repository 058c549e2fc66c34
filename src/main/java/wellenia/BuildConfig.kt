package wellenia

/**
 * Internal build configuration values of this plugin.
 */
internal object BuildConfig {
  /**
   * Both values are compile-time constants, so they are inlined wherever read.
   */
  const val VERSION = "5.6.1"
  const val ENV = "prod"
}
