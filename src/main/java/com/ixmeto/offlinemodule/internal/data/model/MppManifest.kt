package com.ixmeto.offlinemodule.internal.data.model

/** A package as the module server describes it. */
data class MppManifest(
    val moduleId: String,
    val env: String,
    val version: String,
    val entryUrl: String,
    val packageUrl: String
)
