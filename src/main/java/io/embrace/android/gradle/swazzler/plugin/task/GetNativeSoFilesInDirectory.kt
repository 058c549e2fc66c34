package io.embrace.android.gradle.swazzler.plugin.task

import java.io.File

/**
 * Lists the shared objects (.so files) of one architecture folder; null when the folder can't be
 * listed.
 */
class GetNativeSoFilesInDirectory {
    operator fun invoke(directory: File): Array<File>? =
        directory.listFiles { file -> file.isFile && file.name.endsWith(".so") }
}
