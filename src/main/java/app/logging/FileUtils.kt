/*
 * Deletes a file, or a directory tree depth-first, and prints any exception instead of throwing
 * it.
 */
package app.logging

import java.io.File

object FileUtils {
    @JvmStatic
    fun deleteRecursively(tempFile: File) {
        try {
            if (!tempFile.exists()) {
                return
            }
            // Children are cleared first because a directory can only be deleted once it is empty.
            if (tempFile.isDirectory) {
                val files = tempFile.listFiles()
                if (files != null && files.isNotEmpty()) {
                    for (child in files) {
                        if (child.isFile) {
                            child.delete()
                        } else if (child.isDirectory) {
                            deleteRecursively(child)
                        }
                    }
                }
                // If any child failed to delete, this delete fails too and the directory is left
                // in place without an error.
                tempFile.delete()
            } else {
                tempFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
