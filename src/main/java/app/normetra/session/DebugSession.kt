/*
 * Holds the debug data collected for one page URL: synchronised lists of log, network and storage
 * entries, plus one replaceable performance snapshot. On construction it builds four logger tags
 * from the MD5 of the URL, one each for logs, network, performance and storage. It initialises a
 * `GlogManager` logger under each tag and then writes a timestamped banner into each one. The
 * nested element classes are plain value holders whose `toString` gives a multi-line readable
 * form. `PerformancePanel` parses the text that `PerformanceElement` produces, so that format is
 * relied on elsewhere.
 */
package app.normetra.session

import app.logging.GlogManager
import com.tencent.smtt.utils.Md5Utils
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class DebugSession(
    val url: String
) {
    /**
     * Single calls on a synchronized list lock it, but iterating over the list still needs a
     * `synchronized` block on the list itself.
     */
    val logElements = Collections.synchronizedList(arrayListOf<LogElement>())
    val netElements = Collections.synchronizedList(arrayListOf<NetElement>())
    /**
     * This is a `var`, so the whole snapshot can be swapped out as well as having its fields
     * edited.
     */
    var performance = PerformanceElement()
    val storageElements = Collections.synchronizedList(arrayListOf<StorageElement>())

    val logTag: String
    val netTag: String
    val performanceTag: String
    val storageTag: String

    init {
        // The tag depends only on the URL, so two sessions for the same URL get the same four
        // tags; each is the digest plus a suffix such as "-log".
        logTag = Md5Utils.getMD5(url) + "-log"
        GlogManager.initLogger(logTag)
        netTag = Md5Utils.getMD5(url) + "-net"
        GlogManager.initLogger(netTag)
        performanceTag = Md5Utils.getMD5(url) + "-performance"
        GlogManager.initLogger(performanceTag)
        storageTag = Md5Utils.getMD5(url) + "-storage"
        GlogManager.initLogger(storageTag)

        // Banners are written only after all four loggers have been initialised.
        writeInitHeader(logTag)
        writeInitHeader(netTag)
        writeInitHeader(performanceTag)
        writeInitHeader(storageTag)
    }

    // Writes a banner with the current time and the page url into the given log
    fun writeInitHeader(tag: String) {
        // The pattern gives timestamps with millisecond precision; a new formatter is built on
        // each call.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
        val dateStr = dateFormat.format(Date())
        GlogManager.writeLog(tag, "================================================================================================")
        GlogManager.writeLog(tag, "$dateStr initUrl: $url")
        GlogManager.writeLog(tag, "================================================================================================")
    }

    class LogElement(
        val type: String,
        val content: String,
        val time: String
    ) {
        override fun toString(): String {
            // The leading newline puts each entry on its own line when several are joined
            // together.
            return "\nLog => $time:[$type][$content]"
        }
    }

    class NetElement(
        val id: String,
        val url: String,
        val method: String,
        val readyState: String,
        val status: String,
        val startTime: String,
        val requestHeader: String,
        val postData: String,
        val costTime: String,
        val responseHeader: String,
        val response: String
    ) {
        override fun toString(): String {
            // Each field after the id goes on its own line, indented to line up under the first
            // label.
            return "\nNet => id:$id" +
                    "\n       url:$url" +
                    "\n       method:$method" +
                    "\n       readyState:$readyState" +
                    "\n       status:$status" +
                    "\n       startTime:$startTime" +
                    "\n       requestHeader:$requestHeader" +
                    "\n       postData:$postData" +
                    "\n       costTime:$costTime" +
                    "\n       responseHeader:$responseHeader" +
                    "\n       response:$response"
        }

    }

    /**
     * Every field defaults to an empty string, so `PerformanceElement()` starts with all fields
     * empty.
     */
    class PerformanceElement(
        var url: String = "",
        var navigationStart: String = "",
        var navigation: String = "",
        var dns: String = "",
        var tcp: String = "",
        var request: String = "",
        var response: String = "",
        var domComplete: String = "",
        var loadEvent: String = "",
        var total: String = ""
    ) {
        override fun toString(): String {
            // The "Performance => " prefix, the one-field-per-line layout and the space padding
            // are exactly what `PerformancePanel` strips and splits on, so changing the labels or
            // the layout changes what that panel shows.
            return "\nPerformance => url:$url" +
                    "\n               navigationStart:$navigationStart" +
                    "\n               navigation:$navigation" +
                    "\n               dns:$dns" +
                    "\n               tcp:$tcp" +
                    "\n               request:$request" +
                    "\n               response:$response" +
                    "\n               domComplete:$domComplete" +
                    "\n               loadEvent:$loadEvent" +
                    "\n               total:$total"
        }
    }

    class StorageElement(
        val type: String,
        val name: String,
        val value: String
    ) {
        override fun toString(): String {
            // Puts type, name and value on three lines, with padding that aligns them under the
            // first label.
            return "\nStorage => type=$type\n           name=$name\n           value=$value"
        }
    }
}
