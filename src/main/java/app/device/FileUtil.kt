/*
 * Recursive helpers for the local file tree: one deletes a file or a whole directory tree
 * depth-first, the other totals the byte length of every file below a directory.
 */
package app.device

import java.io.File

object FileUtil {

    /**
     * 递归删除文件或目录
     */
    fun deleteDir(file: File?): Boolean {
        if (file?.isDirectory == true) {
            for (f in file.list() ?: arrayOf<String>()) {
                // Children go first because the directory's own delete only succeeds once it is
                // empty; the first child that fails stops the walk and returns false, leaving the
                // rest in place.
                if (!deleteDir(File(file, f))) {
                    return false
                }
            }
        }
        return file!!.delete()
    }

    /**
     * 计算文件大小
     */
    fun calculateSize(file: File?): Long {
        var size: Long = 0
        try {
            // listFiles gives null for a non-directory or unreadable path, so those count as
            // empty.
            val files = file!!.listFiles() ?: arrayOf<File>()
            for (f in files) {
                size += if (f.isDirectory) {
                    calculateSize(f)
                } else {
                    f.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

}
