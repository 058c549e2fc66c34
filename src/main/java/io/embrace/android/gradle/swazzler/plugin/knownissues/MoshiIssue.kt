/*
 * Recognises a build failure whose message contains either of two class-version error phrases. It
 * then turns the failure into an error that explains the likely multi-release JAR cause, lists
 * remedies and appends the original stack trace.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.SwazzlerException

internal class MoshiIssue : KnownIssueListener() {
    override val name = "Moshi MultiRelease-jar Issue"
    /**
     * Both checks ignore case, so a message containing either phrase in any capitalisation counts
     * as this issue.
     */
    override fun isKnownIssue(failure: String) =
        failure.contains("Unsupported class file major version", true) || failure.contains("Record requires ASM", true)
    override fun performAction() {
        throw SwazzlerException("AGP was unable to transform all jars correctly. This can be caused by a bug " +
                "in older versions of AGP where multi-release JARs are handled incorrectly.\n" +
                "Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905\n" +
                "Please follow any of these suggestions:\n" +
                "\t- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes\n" +
                "\t- find any library that usees multi-release JARs and downgrade it to an older version if possible" +
                "\nStacktrace:\n$originalStacktrace")
    }
}
