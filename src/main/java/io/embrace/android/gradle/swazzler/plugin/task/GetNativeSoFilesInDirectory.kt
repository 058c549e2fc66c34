package io.embrace.android.gradle.swazzler.plugin.task

import java.io.File

/**
 * Lists the shared objects of one architecture folder: .so files, and the .sym files of Unity 2018
 * il2cpp builds; null when the folder can't be listed.
 */
class GetNativeSoFilesInDirectory {
    /**
     * Only direct children are listed, not subfolders. The suffix match is case-sensitive.
     */
    operator fun invoke(directory: File): Array<File>? =
        directory.listFiles { file -> file.isFile && (file.name.endsWith(".so") || file.name.endsWith(".sym")) }
}
