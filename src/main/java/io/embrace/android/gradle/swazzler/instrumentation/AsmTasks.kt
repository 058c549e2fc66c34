package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import org.gradle.api.Project

internal object AsmTasks {

    /**
     * Runs [RegisterAsmTasksAction] for every variant. Without embrace.instrumentationScope the
     * scope is ALL, since the swazzler {} skip lists reach the app's dependencies too.
     */
    fun registerAsmTasks(project: Project, config: Lazy<SwazzlerConfiguration>) {
        val scope = project.getInstrumentationScope() ?: InstrumentationScope.ALL
        // One action is shared by all variants; config is Lazy, so the swazzler configuration is
        // built only when first needed.
        val action = RegisterAsmTasksAction(project, scope, config)
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        // selector().all() runs the action for every variant of the app.
        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            action.execute(variant)
        }
    }
}
