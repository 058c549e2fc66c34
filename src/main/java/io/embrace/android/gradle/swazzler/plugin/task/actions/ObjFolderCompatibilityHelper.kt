/*
 * Lists the per-architecture output folders of an external native build task. The AGP version
 * decides whether the plain obj folder getter is used or a reflective lookup that reads a
 * DirectoryProperty. On the reflective path, a missing getter is logged, reported to Sentry and
 * turned into an empty array. The older path can return null when the folder cannot be listed.
 */
package io.embrace.android.gradle.swazzler.plugin.task.actions

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.AgpVersion
import java.io.File
import java.lang.reflect.Method
import org.gradle.api.file.DirectoryProperty

private const val GET_OBJ_FOLDER_METHOD_NAME = "getObjFolder"

class ObjFolderCompatibilityHelper(private val logger: Logger<Any> = Logger.newLogger(ObjFolderCompatibilityHelper::class.java)) {

    fun getArchitectureFiles(task: ExternalNativeBuildTask): Array<File>? {
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            getArchitectureFilesUsingNewApi(task)
        } else {
            val objFolder = task.objFolder
            logger.debug("obj folder path: ${objFolder.path}")
            objFolder.listFiles()
        }
    }

    private fun getArchitectureFilesUsingNewApi(task: ExternalNativeBuildTask): Array<File>? {
        logger.debug("Trying to get obj folder for AGP >= 7.2.0")
        return try {
            // the obj folder getter returns a DirectoryProperty from AGP 7.2.0 on, so it is looked up reflectively
            val objFolderDirectoryPropertyMethod: Method = task.javaClass.getMethod(GET_OBJ_FOLDER_METHOD_NAME)
            val objFolderDirectory = objFolderDirectoryPropertyMethod.invoke(task)
            // Any result that is not a DirectoryProperty becomes null through the safe cast, so
            // the caller gets an empty array instead of a cast failure.
            getArchitectureFolders(objFolderDirectory as? DirectoryProperty)
        } catch (e: NoSuchMethodException) {
            logger.error("Get obj folder failed.", e)
            SentryManager.getInstance().sendException(e)
            arrayOf()
        }
    }

    private fun getArchitectureFolders(objFolderDirectory: DirectoryProperty?): Array<File> {
        val objFolderDirectoryFile = objFolderDirectory?.asFile?.orNull
        logger.debug("obj folder path: ${objFolderDirectoryFile?.path}")
        // Prefers obj/local under the task folder, falls back to obj, and returns an empty array
        // when neither can be listed; for example, a folder holding only obj/arm64-v8a yields that
        // single entry.
        return objFolderDirectoryFile
            ?.listFiles { _, name -> name == "obj" }
            ?.getOrNull(0)
            ?.listFiles { _, name -> name == "local" }
            ?.getOrNull(0)
            ?.listFiles()
            ?: objFolderDirectoryFile
                ?.listFiles { _, name -> name == "obj" }
                ?.getOrNull(0)
                ?.listFiles()
            ?: arrayOf()
    }
}
