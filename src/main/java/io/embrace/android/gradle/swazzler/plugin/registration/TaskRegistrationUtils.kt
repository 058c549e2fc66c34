package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.BaseVariant
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * The provider of the task with this name, or null when the project has none.
 */
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? = try {
    // named throws UnknownTaskException when no task has the name. Only that case becomes null,
    // and other failures still propagate.
    tasks.named(name)
} catch (e: UnknownTaskException) {
    null
}

/**
 * Whether the project has the task this name gives for the variant, such as
 * injectEmbraceResourcesRelease for injectEmbraceResources and release.
 */
fun isTaskRegistered(project: Project, name: String, variant: BaseVariant): Boolean =
    project.tasks.names.contains(name + StringUtils.capitalize(variant.name))

fun isTaskRegistered(taskProvider: TaskProvider<Task>): Boolean = taskProvider.isPresent
