package io.embrace.android.gradle.swazzler.plugin.rules

import org.gradle.api.Project

/**
 * Keeps the smart swazzling rules of each variant in a file of the project's build.
 */
class SwazzlerRulesFileStorage(private val project: Project)
