package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope

/** A mini program's package, addressed by id, environment and version ("" = the newest). */
data class OfflineModule(val moduleId: String, val env: String, val version: String)

enum class LoadMode {
    /** Fetch the newest package before showing it. */
    REMOTE_FIRST,

    /** Show the kept package and offer a newer one through candidateModule. */
    LOCAL_FIRST
}

fun of(module: OfflineModule, scope: CoroutineScope): ModuleContext = ModuleContext(module, scope)
