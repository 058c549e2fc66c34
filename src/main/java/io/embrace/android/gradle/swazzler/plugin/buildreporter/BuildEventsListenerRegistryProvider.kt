package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Gradle injects its listener registry into instances made with ObjectFactory.newInstance.
 */
abstract class BuildEventsListenerRegistryProvider {
    /**
     * Nullable, and the factory skips subscribing when it is null.
     */
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry?
}
