package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.compile.manifest.Directive
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassVisitor
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleMatcher
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP asks, for each class of a variant, whether to swazzle it and with which visitor.
 * A class is swazzled unless swazzling is off for the variant, the class is on the class skip list,
 * or no swazzle rule matches it.
 */
abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleClassVisitorFactory.Params> {

    interface Params : InstrumentationParameters {
        @get:Input
        val config: Property<SwazzlerConfiguration>

        @get:Input
        val variantName: Property<String>
    }

    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        val config = params.config.get()
        // Cheapest checks first: && stops early, so matching against the manifest runs only for
        // classes past the variant and skip-list checks.
        return !config.isSwazzlingDisabledForVariant(params.variantName.get()) &&
            !config.shouldSkipSwazzlingClass(classData.className) &&
            directivesFor(classData).isNotEmpty()
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        SwazzleClassVisitor(
            instrumentationContext.apiVersion.get(),
            nextClassVisitor,
            directivesFor(classContext.currentClassData),
            manifest.methodSuffix
        )

    private fun directivesFor(classData: ClassData): List<Directive> =
        SwazzleMatcher.match(manifest, classData.className, classData.superClasses, classData.interfaces)

    private companion object {
        /**
         * The rules are the plugin's own resources (the yaml files in Config.swazzlerManifestDir),
         * read once for each class loader that loads the plugin.
         */
        val manifest: SwazzleManifest by lazy { SwazzleManifest.buildManifest(Config.Builder().build(), false) }
    }
}
