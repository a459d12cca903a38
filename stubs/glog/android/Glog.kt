/*
 * Stand-in for Huolala's Glog (glog.android.Glog), which no registry serves. It keeps only the
 * members this app calls and does the log-file part of the real work: each logger appends its
 * records to <rootDirectory>/<protoName>.glog, a 4-byte big-endian length before each record.
 * The encryption mode and key are kept but records are written as given.
 */
package glog.android

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class Glog private constructor(builder: Builder) {

    enum class InternalLogLevel { InternalLogLevelDebug, InternalLogLevelInfo, InternalLogLevelWarning, InternalLogLevelError }

    enum class EncryptMode { NONE, AES }

    class Builder(internal val context: Context) {
        internal var protoName: String? = null
        internal var rootDirectory: String = context.filesDir.absolutePath + "/glog"
        internal var async = true
        internal var expireSeconds = 0
        internal var totalArchiveSizeLimit = 0
        internal var incrementalArchive = false
        internal var encryptMode = EncryptMode.NONE
        internal var key = ""

        fun protoName(name: String) = apply { protoName = name }
        fun rootDirectory(path: String) = apply { rootDirectory = path }
        fun async(value: Boolean) = apply { async = value }
        fun expireSeconds(seconds: Int) = apply { expireSeconds = seconds }
        fun totalArchiveSizeLimit(bytes: Int) = apply { totalArchiveSizeLimit = bytes }
        fun incrementalArchive(value: Boolean) = apply { incrementalArchive = value }
        fun encryptMode(mode: EncryptMode) = apply { encryptMode = mode }
        fun key(value: String) = apply { key = value }

        fun build(): Glog {
            require(rootDirectory.isNotBlank()) { "root directory should not be empty" }
            require(!protoName.isNullOrBlank()) { "should set proto name explicitly" }
            require(encryptMode != EncryptMode.AES || key.isNotBlank()) { "should provide key while encrypt mode = AES" }
            return Glog(this)
        }
    }

    private val file = File(builder.rootDirectory, builder.protoName + ".glog")
    private val writer = if (builder.async) Executors.newSingleThreadExecutor() else null

    init {
        file.parentFile?.mkdirs()
    }

    fun write(data: ByteArray) {
        val job = Runnable {
            synchronized(file) {
                DataOutputStream(FileOutputStream(file, true)).use {
                    it.writeInt(data.size)
                    it.write(data)
                }
            }
        }
        if (writer != null) writer.execute(job) else job.run()
    }

    /** Waits until every record written so far is in the file. */
    fun flush() {
        writer?.submit {}?.get()
    }

    companion object {
        private const val SINGLE_LOG_MAX_LENGTH = 16 * 1024

        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(level: InternalLogLevel) {
            initialized = true
        }

        @JvmStatic
        fun getSingleLogMaxLength(): Int {
            check(initialized) { "glog not initialized" }
            return SINGLE_LOG_MAX_LENGTH
        }
    }
}
