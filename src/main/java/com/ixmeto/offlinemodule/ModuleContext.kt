/*
 * Keeps one module's packages on disk under rootDir/<moduleId>/<env or "default">/<version>, with
 * a manifest in current.json naming the package to reuse. load runs in the given scope, reports
 * progress and outcome through the replayed state flow, and ends in show, which sets current.
 * getModuleRes then maps page URLs onto files under current's folder. In LOCAL_FIRST mode a kept
 * package is shown first, and a newer one is unpacked and announced through candidate without
 * becoming current.
 */
package com.ixmeto.offlinemodule

import android.webkit.MimeTypeMap
import com.ixmeto.offlinemodule.OfflineModuleApp.client
import com.ixmeto.offlinemodule.OfflineModuleApp.gson
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Loads one module's package into the app's files and serves its files to the web view.
 */
open class ModuleContext(private val module: OfflineModule, private val scope: CoroutineScope) {

    /**
     * Replay 1 lets a late collector see the latest state; the 64 extra slots let tryEmit pass
     * progress updates without suspending.
     */
    private val state = MutableSharedFlow<LoadState>(replay = 1, extraBufferCapacity = 64)
    private val candidate = MutableStateFlow<MppManifest?>(null)
    private val moduleDir = File(OfflineModuleApp.rootDir, module.moduleId + "/" + module.env.ifEmpty { "default" })
    private val keptFile = File(moduleDir, "current.json")

    /**
     * Volatile: set by show inside load's coroutine and read by getModuleRes, which may run on
     * another thread.
     */
    @Volatile
    private var current: ModuleInfo? = null

    fun state(): Flow<LoadState> = state

    /** The package shown, then each newer one that is ready to take its place. */
    fun candidateModule(): Flow<MppManifest?> = candidate

    fun moduleId(): String = module.moduleId

    fun currentModule(): ModuleInfo = current ?: ModuleInfo(module.moduleId, module.env, module.version, null, "")

    fun load(loadMode: LoadMode = LoadMode.REMOTE_FIRST) {
        scope.launch {
            state.tryEmit(LoadState.LOADING(0, "检查离线包"))
            val registry = OfflineModuleApp.registry
            // A null registry, before any sync, lets every module through; once the registry is
            // known, an unlisted id fails without a network call.
            if (registry != null && !registry.containsKey(module.moduleId)) {
                state.tryEmit(LoadState.Failed(FailedReason.NotRegistered))
                return@launch
            }
            val kept = withContext(Dispatchers.IO) { readKept() }
            if (loadMode == LoadMode.LOCAL_FIRST && kept != null) {
                show(kept)
                val newer = try {
                    withContext(Dispatchers.IO) { fetchManifest() }
                } catch (e: Exception) {
                    null
                }
                // The newer package is unpacked and saved to current.json for a later load, but
                // current keeps the version already shown.
                if (newer != null && newer.version != kept.version) {
                    withContext(Dispatchers.IO) { download(newer) {}; keptFile.writeText(gson.toJson(newer)) }
                    candidate.value = newer
                }
                return@launch
            }
            try {
                val remote = withContext(Dispatchers.IO) { fetchManifest() }
                // A 404 ends as NotRegistered; a server version equal to the kept one reuses the
                // unpacked folder without downloading.
                if (remote == null) {
                    state.tryEmit(LoadState.Failed(FailedReason.NotRegistered))
                } else if (kept != null && kept.version == remote.version) {
                    show(kept)
                } else {
                    withContext(Dispatchers.IO) {
                        download(remote) { state.tryEmit(LoadState.LOADING(it, "下载中 $it%")) }
                    }
                    show(remote)
                }
            } catch (e: Exception) {
                // Any failure while fetching or downloading falls back to the kept package; the
                // error reaches state only when nothing is kept.
                if (kept != null) show(kept) else state.tryEmit(LoadState.Failed(FailedReason.Network(e.message)))
            }
        }
    }

    /**
     * Maps a URL under the module's entry to its unpacked file; anything else gets an empty
     * resource, to be fetched from the network.
     */
    fun getModuleRes(url: String): ResourceResult {
        val info = current
        val entry = info?.mppManifest?.entryUrl ?: return ResourceResult("", "", "")
        val base = entry.substringBeforeLast('/') + "/"
        val path = url.substringBefore('#').substringBefore('?')
        if (!path.startsWith(base)) return ResourceResult("", "", "")
        val file = File(info.localPath, path.removePrefix(base).ifEmpty { entry.substringAfterLast('/') })
        if (!file.isFile) return ResourceResult("", "", "")
        // Extensions the system map does not know fall back to the table below, then to a generic
        // binary type.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            ?: mimeTypes[file.extension] ?: "application/octet-stream"
        return ResourceResult(file.absolutePath, mimeType, "UTF-8")
    }

    private fun show(manifest: MppManifest) {
        val shown = current?.version
        current = ModuleInfo(module.moduleId, module.env, manifest.version, manifest, File(moduleDir, manifest.version).absolutePath)
        keptFile.writeText(gson.toJson(manifest))
        candidate.value = manifest
        // Succeed is emitted only on a version change, so showing the same version again only
        // refreshes the saved manifest and candidate.
        if (shown != manifest.version) state.tryEmit(LoadState.Succeed)
    }

    private fun readKept(): MppManifest? {
        if (!keptFile.exists()) return null
        val manifest = gson.fromJson(keptFile.readText(), MppManifest::class.java)
        // An empty requested version accepts any kept package; a pinned version must match, and
        // that version's folder must still exist.
        val matches = module.version.isEmpty() || module.version == manifest.version
        return if (matches && File(moduleDir, manifest.version).isDirectory) manifest else null
    }

    /** The server's manifest for this module, or null when it does not know the module. */
    private fun fetchManifest(): MppManifest? {
        val url = OfflineModuleApp.serverUrl + "modules/" + module.moduleId +
                "?env=" + module.env + "&version=" + module.version
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return gson.fromJson(response.body!!.string(), MppManifest::class.java)
        }
    }

    /** Downloads the manifest's zip and unpacks it into moduleDir/<version>. */
    private fun download(manifest: MppManifest, onProgress: (Int) -> Unit) {
        val target = File(moduleDir, manifest.version)
        client.newCall(Request.Builder().url(manifest.packageUrl).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body!!
            val total = body.contentLength()
            val zipFile = File(moduleDir, manifest.version + ".zip")
            moduleDir.mkdirs()
            var read = 0L
            body.byteStream().use { input ->
                zipFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // Progress is a percent of contentLength: 4096 of 8192 bytes gives 50.
                        // With an unknown length of -1, nothing is reported.
                        if (total > 0) onProgress((read * 100 / total).toInt())
                    }
                }
            }
            // Clearing the version folder first keeps files from an earlier unpack of this version
            // out of the new one.
            target.deleteRecursively()
            ZipInputStream(zipFile.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val out = File(target, entry.name)
                    // Entries whose resolved path leaves the version folder, such as names with
                    // "../", are skipped.
                    if (!out.canonicalPath.startsWith(target.canonicalPath)) continue
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            zipFile.delete()
        }
    }

    private companion object {
        val mimeTypes = mapOf("html" to "text/html", "js" to "application/javascript", "css" to "text/css",
            "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg", "svg" to "image/svg+xml")
    }
}
