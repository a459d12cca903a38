/*
 * Immutable record of one image: its file name, type, path and an optional thumbnail path.
 */
package com.ixmeto.image.entity

data class ImageResult(
    val fileName: String,
    val type: String,
    val path: String,
    val thumbPath: String?
)
