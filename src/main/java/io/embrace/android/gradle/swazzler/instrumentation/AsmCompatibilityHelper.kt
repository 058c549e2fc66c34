package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Project

/**
 * Calls AGP's instrumentation API on the loaded AGP: on the variant up to AGP 7.1, on the
 * variant's instrumentation from AGP 7.2 on. Both are reached by reflection, so that one build of
 * the plugin works with either.
 */
internal object AsmCompatibilityHelper {

    /**
     * ASM is used from AGP 4.2.2 on, unless embrace.useAsmTransformApi=false.
     */
    fun shouldUseASM(project: Project): Boolean =
        AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2) && project.getUseAsmTransformApi()

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        // Reaches AGP through the same reflection as transformClassesWith.
        invokeInstrumentation(variant, "setAsmFramesComputationMode", arrayOf(FramesComputationMode::class.java), mode)
    }

    /**
     * Registers [SwazzleClassVisitorFactory] for the variant, with its parameters set by
     * [paramsConfig].
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        paramsConfig: (SwazzleClassVisitorFactory.Params) -> Unit
    ) {
        project.logger.debug("Registering ${SwazzleClassVisitorFactory::class.java.name} for variant=${variant.name}")
        invokeInstrumentation(
            variant,
            "transformClassesWith",
            arrayOf(Class::class.java, InstrumentationScope::class.java, Function1::class.java),
            SwazzleClassVisitorFactory::class.java,
            scope,
            paramsConfig
        )
    }

    private fun invokeInstrumentation(variant: Variant, name: String, types: Array<Class<*>>, vararg args: Any) {
        try {
            // From AGP 7.2 these methods live on the object getInstrumentation returns, not on the
            // variant itself.
            val target: Any = if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
                variant.javaClass.getMethod("getInstrumentation").invoke(variant)
            } else {
                variant
            }
            // getMethod finds public methods only, with exactly these parameter types; the Kotlin
            // lambda is passed as Function1.
            target.javaClass.getMethod(name, *types).invoke(target, *args)
        } catch (e: ReflectiveOperationException) {
            // Reflection failures, including an exception thrown inside the AGP method, all become
            // one exception naming the method and the AGP version.
            throw TransformClassesWithReflectionException("Failed to call $name on AGP ${AgpVersion.CURRENT.version}", e)
        }
    }
}
