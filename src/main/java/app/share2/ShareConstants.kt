package app.share2

object ShareConstants {
    /**
     * Process-wide mutable value shared by all readers. It starts as an empty string.
     */
    var path:String = ""

}
