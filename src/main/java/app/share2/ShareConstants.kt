package app.share2

object ShareConstants {
    /**
     * The WeChat appId that initWx was given, shared by the pay request and the entry activities.
     * It starts as an empty string.
     */
    var appId:String = ""

}
