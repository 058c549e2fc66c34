package io.embrace.android.gradle.swazzler.util

import org.gradle.api.Project
import org.gradle.util.GradleVersion

/**
 * Build services that listen to task completion came with Gradle 6.1.
 */
internal object GradleCompatibilityHelper {
    private val GRADLE_6_1 = GradleVersion.version("6.1")

    /**
     * This uses the Gradle running the build: 6.0.1 gives false, while 6.1 and later give true.
     */
    fun isBuildServiceSupported(project: Project): Boolean =
        GradleVersion.version(project.gradle.gradleVersion) >= GRADLE_6_1
}
