package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP asks, for each class of a variant, whether to swazzle it and with which visitor.
 */
abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleClassVisitorFactory.Params> {

    interface Params : InstrumentationParameters {
        @get:Input
        val config: Property<SwazzlerConfiguration>

        @get:Input
        val variantName: Property<String>
    }

    override fun isInstrumentable(classData: ClassData): Boolean {
        throw UnsupportedOperationException("SwazzleClassVisitorFactory waits for the issue on ASM swazzling (J7).")
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        throw UnsupportedOperationException("SwazzleClassVisitorFactory waits for the issue on ASM swazzling (J7).")
    }
}
