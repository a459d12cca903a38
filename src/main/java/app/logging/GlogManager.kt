/*
 * Keeps one Glog logger per name, each writing into a folder named for the current date under the
 * app's files/log directory. initLogger prunes old date folders on every call, then builds and
 * registers the logger if it is missing. writeLog looks the logger up by that same name.
 * uploadLogs starts a LogZipTask on a new thread and blocks overlapping uploads with a flag that
 * is cleared by the callback given to RequestTokenAction.
 */
package app.logging

import app.core.DebugConfig
import app.util.runOnMainThread
import glog.android.Glog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs

object GlogManager {

    /**
     * Keys are the names passed to initLogger; writeLog and LogZipTask read entries from here.
     */
    val loggers = hashMapOf<String,Glog?>()

    /**
     * Returns the name it was given, which callers pass to writeLog as the id.
     */
    fun initLogger(fileName: String): String {
        //delete expire file
        File(DebugConfig.instance.application.filesDir.absolutePath + "/log").listFiles()?.forEach {
            val dirPath = it.name
            val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val dirFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val calendar = Calendar.getInstance()
            var dirTimeStamp = 0L
            var today = 0L
            try{
                // A name that does not parse throws before either timestamp is set, so both stay 0
                // and diffDays is 0, which means the zip file and any other non-date entry are
                // kept.
                calendar.time = dirFormat.parse(dirPath) ?: Date()
                dirTimeStamp = calendar.timeInMillis

                calendar.time = dirFormat.parse(currentDate) ?: Date()
                today = calendar.timeInMillis
            }catch (e:Exception){
                e.printStackTrace()
            }
            // For example, a folder three days old gives 3 and is deleted, while one two days old
            // gives 2 and is kept; abs also removes folders more than two days ahead of today.
            val diffDays = ((today - dirTimeStamp) / (1000 * 60 * 60 * 24)).toInt()
            if(abs(diffDays)>2){
                FileUtils.deleteRecursively(it)
            }
        }

        // Pruning has already run by this point, so even a repeated call for an existing name
        // cleans up old folders.
        val currentLogger = loggers[fileName]
        if(currentLogger!=null){
            return fileName
        }

        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val rootDir = DebugConfig.instance.application.filesDir.absolutePath + "/log"
        val rootPath = "$rootDir/$currentDate"
        if(!File(rootPath).exists()){
            File(rootPath).mkdirs()
        }

        val realFileName = fileName
        // The 259200 expiry works out to three days.
        val glog = Glog.Builder(DebugConfig.instance.application)
            .rootDirectory(rootPath)
            .protoName(realFileName)
            .encryptMode(Glog.EncryptMode.AES)
            .key("GLOG_AES_KEY_PLACEHOLDER")
            .async(true)
            .incrementalArchive(true)
            .totalArchiveSizeLimit(1024*1024)//1MB
            .expireSeconds(259200)
            .build()
        loggers[fileName] = glog
        return fileName
    }


    /**
     * Content logged under an unregistered id is dropped silently.
     */
    fun writeLog(id:String,content:String){
        val glog = loggers[id] ?: return
        val maxLength = Glog.getSingleLogMaxLength()
        val bytes = content.toByteArray(charset = Charsets.UTF_8)
        // 按最大长度从尾部切片，先写头部，再按原顺序写其余切片
        var end = bytes.size
        val chunks = ArrayList<ByteArray>()
        // Slices are cut from the end, so only the first piece can be shorter than maxLength. For
        // example, with a limit of 100 and 250 bytes, the slices are [150,250) and [50,150), and
        // the head is [0,50).
        while (end > maxLength) {
            val start = end - maxLength
            chunks.add(bytes.copyOfRange(start, end))
            end = start
        }
        // The head is written first and the reversed slices after it, so the bytes reach the log
        // in their original order.
        glog.write(bytes.copyOfRange(0, end))
        for (chunk in chunks.reversed()) {
            glog.write(chunk)
        }
    }


    /**
     * This flag stays set until the callback runs, so a run that never calls back blocks later
     * uploads.
     */
    private var uploading = false
    fun uploadLogs(showToast:Boolean){

        if(uploading){
            return
        }

        uploading = true
        val callback: (String) -> Unit = { cdnPath->
            uploading = false
            XsLogger.logInfo("${XsLogger.simpleNameOf(this)} checkNeedUploadLog cdnPath:$cdnPath")
        }

        if(showToast){
            runOnMainThread(ToastAction(DebugConfig.instance.application, "开始上传日志文件"))
        }

        // Zips the last three days of logs and hands the result to RequestTokenAction, which wraps
        // the callback that clears uploading.
        val task = LogZipTask(3, RequestTokenAction(callback, showToast))
        thread(block = task)
    }
}
