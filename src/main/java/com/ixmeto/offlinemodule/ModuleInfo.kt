package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

/** The package a ModuleContext shows, with the folder it is unpacked in. */
data class ModuleInfo(
    val moduleId: String,
    val env: String,
    val version: String,
    val mppManifest: MppManifest?,
    val localPath: String
)

/** A file of the unpacked package; an empty resource means "not in the package". */
data class ResourceResult(val resource: String?, val mimeType: String, val encoding: String)
