/*
 * Detects build failures whose message mentions the IronSource mediation package or a class that
 * "actually defines" another class. When it fires, it replaces the failure with an exception that
 * explains the duplicate-class cause and suggests configuration changes. The message it throws
 * ends with originalStacktrace, so the caller must set that field before calling performAction.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.SwazzlerException

internal class IronSourceIssue : KnownIssueListener() {

  override val name = "IronSource Mediation SDK Issue"

  override fun isKnownIssue(failure: String): Boolean {
    // Both substring checks ignore case, and either one is enough for a match.
    return failure.contains("com.ironsource.mediationsdk", true) ||
      failure.contains(
        "actually defines class",
        true
      )
  }

  override fun performAction() {
    // This always throws. Any caller that invokes it stops at this point. If originalStacktrace
    // was never set, the template prints "null".
    throw SwazzlerException(
      "Unable to transform all jars correctly. This can be caused by a library defining classes with names that only differ in case (e.g. m.class and M.class). " +
        "Because of this, the build fails because of duplicated classes." +
        "\nPlease follow any of these suggestions:" +
        "\n\t- set ASM as your default transform api by upgrading embrace plugin to version 5.3.0 or greater (Recommended)" +
        "\n\t\tIf you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:" +
        "\n\t\t\tembrace.useAsmTransformApi=false" +
        "\n\t- or add the following configuration to your build.gradle file: (https://docs.example/android/features/build-options/#encodeextractedfilenames-bool)" +
        "\n\t\tswazzler {" +
        "\n\t\t\tencodeExtractedFileNames = true" +
        "\n\t\t}" +
        "\nStacktrace:\n$originalStacktrace"
    )
  }
}
