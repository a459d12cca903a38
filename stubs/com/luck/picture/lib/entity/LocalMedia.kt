/* Stand-in for PictureSelector's LocalMedia (see PictureSelector.kt): one picked file. */
package com.luck.picture.lib.entity

class LocalMedia(
    val id: Long,
    val path: String,
    val realPath: String,
    val compressPath: String,
    val fileName: String,
    val mimeType: String
)
