package app.video

/** A picked video, as its thumbnail is named and read: IMG_VIDEO_<id>_<source>_<name>.jpg. */
data class VideoInfo(val id: Long, val source: String, val name: String, val path: String)
