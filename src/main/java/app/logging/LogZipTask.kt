/*
 * Runs as a thread body. It flushes every registered Glog, then gathers .glog files from the date
 * folders for today and the previous days-1 days. It zips them into a file under files/log named
 * after the device's ANDROID_ID. The callback receives the zip's absolute path on success, or an
 * empty string if zipping returns false or anything throws.
 */
package app.logging

import android.provider.Settings
import app.core.DebugConfig
import app.util.ZipUtils
import glog.android.Glog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LogZipTask(
    private val days: Int,
    private val callback: (String) -> Unit
) : () -> Unit {
    override fun invoke(){
        try {
            GlogManager.loggers.forEach {
                val glog = it.value
                if (glog != null) {
                    // Flushing first pushes buffered asynchronous writes to disk so they are
                    // included in the zip.
                    glog.flush()
                }
            }
            // 1、获取最近3天的日志文件
            val filesToZip = mutableListOf<File>()
            // When i is 0 the folder is today's; with days set to 3, the loop covers today and the
            // two days before it.
            for (i in 0 until days) {
                val calendar = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_MONTH, -i)
                }
                val folderName = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(calendar.time)

                val rootDir = DebugConfig.instance.application.filesDir.absolutePath + "/log"
                val folderPath = "$rootDir/$folderName"
                val dateFolder = File(folderPath)
                // A missing date folder is created here, so its listing is empty and adds nothing.
                if(!dateFolder.exists()){
                    dateFolder.mkdirs()
                }

                // 收集.glog文件
                dateFolder.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".glog")) {
                        filesToZip.add(file)
                    }
                }
            }

            // 2、创建zip文件
            val zipPath = DebugConfig.instance.application.filesDir.absolutePath + "/log/" + (Settings.Secure.getString(DebugConfig.instance.application.contentResolver, Settings.Secure.ANDROID_ID) ?: "") + ".zip"
            val zipFile = File(zipPath)

            if(ZipUtils.zipFile(filesToZip, zipFile)){
                callback(zipFile.absolutePath)
            }else{
                callback("")
            }
        }catch (e:Exception){
            e.printStackTrace()
            // Any exception, including from flush or listing, still calls back, with an empty
            // string.
            callback("")
        }
    }
}
