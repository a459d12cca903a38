package com.ixmeto.image.entity

/** A file saved into the media store: its name and where it is stored. */
data class FileInfo(val name: String, val path: String)
