/*
 * Contract for compressing one file into an output directory, returning the written file.
 */
package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

internal interface FileCompressor {
    fun compress(inputFile: File, outputDirPath: String): File
}
