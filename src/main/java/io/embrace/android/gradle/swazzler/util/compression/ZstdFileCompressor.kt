/*
 * Streams a file through Zstandard compression into an output directory, creating that directory
 * first when it is missing. The compressed copy keeps the input's file name, so a file already at
 * that path is overwritten.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Size in bytes of each chunk read from the input and passed to the compressor.
 */
private const val BUFFER_SIZE = 16384

internal class ZstdFileCompressor : FileCompressor {

    private val logger = Logger.newLogger(ZstdFileCompressor::class.java)

    override fun compress(inputFile: File, outputDirPath: String): File {
        logger.debug("About to compress file=%s for arch=" + inputFile.path)

        val outputDir = createOutputDir(outputDirPath)

        // The output file takes the input's name, e.g. lib.so compressed into out/ becomes
        // out/lib.so.
        val outputFile = File(outputDir, inputFile.name)

        // use closes both streams even if reading throws, and closing the zstd stream flushes its
        // final frame into the file before it is returned.
        ZstdOutputStream(FileOutputStream(outputFile)).use { outStream ->
            FileInputStream(inputFile).use { inStream ->
                val buffer = ByteArray(BUFFER_SIZE)
                var n: Int
                // read returns -1 only at end of input; otherwise it returns n bytes, which can be
                // fewer than the buffer holds, so only buffer[0, n) is written.
                while (inStream.read(buffer).also { n = it } > -1) {
                    outStream.write(buffer, 0, n)
                }
                logger.debug("Output file successfully compressed.")
            }
        }

        return outputFile
    }

    /**
     * Returns the directory whether or not it already existed; mkdirs also creates any missing
     * parent directories.
     */
    private fun createOutputDir(outputDirPath: String): File {
        val outputDir = File(outputDirPath)
        if (!outputDir.exists()) {
            logger.debug("Output directory with path=${outputDir.path} does not exist, will make dirs.")
            outputDir.mkdirs()
        } else {
            logger.debug("Output directory with path=${outputDir.path} already exists.")
        }
        return outputDir
    }
}
