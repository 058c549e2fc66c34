/*
 * Shared build service that watches task completion events for failures matching known issues. It
 * defers the matched issue's action until the service closes. registerKnownIssueBuildService
 * registers the service with a chosen issue type and subscribes it to task completion events. The
 * parameters list decides which listeners exist. onFinish stores the match, and close runs its
 * action.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

internal abstract class KnownIssuesBuildService : BuildService<KnownIssuesBuildService.Params>, OperationCompletionListener, AutoCloseable {

  private val logger: Logger<Any> = Logger.newLogger(KnownIssuesBuildService::class.java)

  enum class KnownIssueType {
    MOSHI, IRONSOURCE
  }

  interface Params : BuildServiceParameters {
    val registeredKnownIssues: ListProperty<KnownIssueType>
  }

  /**
   * Lazy, so the parameters are read only on first use rather than during construction.
   */
  val knownIssuesListeners: List<KnownIssueListener> by lazy { initializeKnownIssuesListeners() }
  /**
   * Set by onFinish. A later matching event replaces an earlier one.
   */
  private var detectedKnownIssue: KnownIssueListener? = null

  override fun onFinish(event: FinishEvent?) {
    event?.let {
      if (isFailure(event = it)) {
        // This cast is safe because isFailure has just confirmed the result type.
        val taskFailureResult = (it.result as FailureResult)
        // Gradle wraps a task's failure ("Execution failed for task ..."): its causes are read too.
        for (failure in taskFailureResult.failures.flatMap { f -> generateSequence(f) { c -> c.causes.firstOrNull() } }) {
          failure.message?.let { message ->
            for (knownIssue in knownIssuesListeners) {
              if (knownIssue.isKnownIssue(message)) {
                logger.warn("Known issue=${knownIssue.name} has been detected")
                knownIssue.originalStacktrace = message
                detectedKnownIssue = knownIssue
                // Stops at the first matching listener for the first matching message in this
                // event.
                return
              }
            }
          }
        }
      }
    }
  }

  override fun close() {
    // Runs the stored issue's action at shutdown. For IronSourceIssue, this throws.
    detectedKnownIssue?.performAction()
    logger.debug("Build has finished and no known issue has been found.")
  }

  protected fun initializeKnownIssuesListeners(): List<KnownIssueListener> {
    return mutableListOf<KnownIssueListener>().apply {
      // Each registered type becomes a new listener instance. A duplicate type in the list
      // produces two listeners.
      parameters.registeredKnownIssues.get()?.forEach {
        add(
          when (it) {
            KnownIssueType.MOSHI -> MoshiIssue()
            KnownIssueType.IRONSOURCE -> IronSourceIssue()
          }
        )
      }
    }
  }

  private fun isFailure(event: FinishEvent): Boolean {
    return event.result is FailureResult
  }
}

/**
 * Registers the shared service under its class name and adds the given issue type to its
 * parameters.
 */
internal fun Project.registerKnownIssueBuildService(knownIssueType: KnownIssuesBuildService.KnownIssueType) {
  val serviceProvider = gradle
    .sharedServices
    .registerIfAbsent(KnownIssuesBuildService::class.java.name, KnownIssuesBuildService::class.java) { serviceSpec ->
      serviceSpec.parameters { params ->
        params.registeredKnownIssues.add(knownIssueType)
      }
    }
  // If the registry is null, the service is not subscribed and never receives task events.
  objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry
    ?.onTaskCompletion(serviceProvider)
}
