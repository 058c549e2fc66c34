package io.embrace.android.gradle.swazzler.instrumentation

/**
 * AGP's variant API could not be called by reflection on the loaded AGP.
 */
class TransformClassesWithReflectionException(message: String, cause: Throwable) : Exception(message, cause)
