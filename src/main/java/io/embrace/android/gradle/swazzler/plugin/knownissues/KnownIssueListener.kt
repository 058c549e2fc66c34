/*
 * Base type for a recognizable build failure: a message matcher, an action to run on a match, and
 * the matched message.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

internal abstract class KnownIssueListener {

  abstract val name: String

  abstract fun isKnownIssue(failure: String): Boolean

  abstract fun performAction()

  var originalStacktrace: String? = null
}
