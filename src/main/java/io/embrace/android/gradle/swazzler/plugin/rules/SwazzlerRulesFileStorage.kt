package io.embrace.android.gradle.swazzler.plugin.rules

import org.gradle.api.Project
import java.io.File

private const val STORAGE_PATH = "intermediates/embrace/swazzling"
private const val RULES_FILE_NAME = "swazzling-rules.txt"

/**
 * Keeps the smart swazzling rules of each variant in a file of the project's build,
 * build/intermediates/embrace/swazzling/<variant>/swazzling-rules.txt: the names of the transform
 * inputs that need swazzling, one a line.
 */
class SwazzlerRulesFileStorage(private val project: Project) {

    /**
     * The folder the plugin keeps for the variant in the project's build.
     */
    fun getVariantDir(variant: String) = File(project.buildDir, "$STORAGE_PATH/$variant")

    fun getRulesFile(variant: String) = File(getVariantDir(variant), RULES_FILE_NAME)

    /**
     * The stored rules of the variant, or null when it has none.
     */
    fun read(variant: String): Set<String>? {
        val file = getRulesFile(variant)
        if (!file.isFile) return null
        // Blank lines are dropped. An empty file gives an empty set, not null.
        return file.readLines().filter { it.isNotBlank() }.toSet()
    }

    fun write(variant: String, inputs: Set<String>) {
        val file = getRulesFile(variant)
        // Makes the variant folder on the first write.
        file.parentFile.mkdirs()
        // Sorted, one name per line with a trailing newline, so the same set always writes the
        // same file. For example, {b, a} gives "a\nb\n".
        file.writeText(inputs.sorted().joinToString("") { "$it\n" })
    }

    /**
     * Deletes the variant's rules file; false when there was none.
     */
    fun delete(variant: String) = getRulesFile(variant).delete()

    /**
     * Deletes the variant's whole folder, rules included.
     */
    fun deleteAll(variant: String) = getVariantDir(variant).deleteRecursively()
}
