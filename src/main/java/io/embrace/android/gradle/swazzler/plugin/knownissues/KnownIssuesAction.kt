/*
 * Runs as a build-finished action. If the build failed, it checks the root cause's message against
 * each registered listener and runs the action of every listener that matches. Listeners can be
 * passed in at construction or added later.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

internal class KnownIssuesAction internal constructor(
  vararg issuesListeners: KnownIssueListener
) : Action<BuildResult> {

  private val logger: Logger<Any> = Logger.newLogger(KnownIssuesAction::class.java)

  /**
   * Because this is a set, the same listener instance is held only once.
   */
  private val knownIssuesListeners = mutableSetOf<KnownIssueListener>().apply {
    for (issueListener in issuesListeners) {
      add(issueListener)
    }
  }

  override fun execute(buildResult: BuildResult) {
    val failure = buildResult.failure

    if (failure != null) {
      // Only the innermost cause is tested. If its message is null, no listener is checked.
      val rootCause = failure.findRootCause()
      knownIssuesListeners.forEach {
        rootCause.message?.let { failureMessage ->
          if (it.isKnownIssue(failureMessage)) {
            logger.warn("Known issue=${it.name} has been detected")
            it.originalStacktrace = failureMessage
            // A listener that throws, as IronSourceIssue does, ends the loop, so later listeners
            // are not checked.
            it.performAction()
          }
        }
      }
    }
  }

  fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
    knownIssuesListeners.add(knownIssueListener)
  }
}
