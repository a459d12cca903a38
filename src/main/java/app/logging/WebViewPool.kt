/*
 * Reuses XsWebViews, each built on a MutableContextWrapper so a view can be pointed at the
 * Activity using it and back at the application context. obtainWebView takes, in order, a prePool
 * entry whose initUrl matches, then an idle pool entry, then a new view, and marks it in use.
 * recycleWebView marks the entry idle and releases the view. Both methods trim their list to at
 * most one idle entry and destroy the rest. When enabled is false, views are built for each
 * request and destroyed on recycle.
 */
package app.logging

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Looper
import app.webview.XsWebView

object WebViewPool {

    /**
     * Entries here stay in the list while in use and are looked up by identity in recycleWebView.
     */
    var pool = ArrayList<PooledWebView>()

    //预缓存的webview池
    var prePool = ArrayList<PooledWebView>()

    var initialized = false

    @JvmField
    var enabled = true

    /**
     * Builds a view with an empty page on the application context. It is added idle to pool only
     * when enabled, is otherwise destroyed at once, and the method always returns false.
     */
    fun preloadWebView(context: Context): Boolean {
        val ts = System.currentTimeMillis()
        val webView = XsWebView(MutableContextWrapper(context.applicationContext)).apply {
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        }
        if (enabled) {
            val pooledWebView = PooledWebView(webView, false)
            pool.add(pooledWebView)
        } else {
            webView.destroy()
        }
        val te = System.currentTimeMillis()
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} buildPreWebView end cast:${te - ts} $webView")
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} webViewPool:$pool")
        return false
    }

    fun obtainWebView(activity: Activity, url: String): XsWebView {
        val ts = System.currentTimeMillis()
        val webView: XsWebView
        if (enabled) {
            XsLogger.logDebug("${XsLogger.simpleNameOf(this)} checkWebView url:$url")
            // A prePool hit needs an exact initUrl match; failing that, the first entry in pool
            // not marked in use is taken.
            val pooledWebView = prePool.find {
                XsLogger.logDebug("${XsLogger.simpleNameOf(this)} PrePool item:${it.webView.initUrl}")
                it.webView.initUrl == url
            }?.apply {
                XsLogger.logDebug("${XsLogger.simpleNameOf(this@WebViewPool)} find WebView In PrePool $this")
            } ?: pool.find {
                !it.inUse
            }?.apply {
                XsLogger.logDebug("${XsLogger.simpleNameOf(this@WebViewPool)} find WebView In Pool $this")
            } ?: run {
                XsLogger.logDebug("${XsLogger.simpleNameOf(this)} Not Find WebView In Pool")
                buildWebView(activity)
            }

            // A view whose initUrl is not blank is added to pool and removed from prePool if it is
            // there. A blank one is initialized with doInit.
            if (!pooledWebView.webView.initUrl.isBlank()) {
                pool.add(pooledWebView)
                if (prePool.contains(pooledWebView)) {
                    prePool.remove(pooledWebView)
                }
            } else {
                pooledWebView.webView.doInit()
            }

            // The cast holds for views built in this object, since each one is made on a
            // MutableContextWrapper.
            pooledWebView.inUse = true
            (pooledWebView.webView.context as MutableContextWrapper).baseContext = activity

            // Queues a preload only when pool has no idle entry left after this one was taken.
            scheduleIdlePreload(activity)
            if (enabled) {
                // Among idle prePool entries, the first is kept and the rest are destroyed and
                // removed. For example, with three idle entries the second and third go.
                val iterator = prePool.iterator()
                val noUsePool = mutableListOf<PooledWebView>()
                while (iterator.hasNext()){
                    val webView = iterator.next()
                    if(!webView.inUse){
                        noUsePool.add(webView)
                    }
                }

                //只保留一个webView
                if(noUsePool.size>1){
                    val removeArr = noUsePool.subList(1,noUsePool.size)
                    for(pooledWebView in removeArr){
                        pooledWebView.webView.removeAllViews()
                        pooledWebView.webView.destroy()
                    }
                    prePool.removeAll(removeArr.toSet())
                    // This only asks the runtime for a collection after the destroyed views are
                    // dropped.
                    Runtime.getRuntime().gc()
                    XsLogger.logDebug("${XsLogger.simpleNameOf(this)} clearPrePool $prePool")
                }
            }


            webView = pooledWebView.webView
        } else {
            // Here buildWebView skips pool, so the view is tracked nowhere and is destroyed by
            // recycleWebView.
            val pooledWebView = buildWebView(activity)
            (pooledWebView.webView.context as MutableContextWrapper).baseContext = activity
            pooledWebView.webView.doInit()
            webView = pooledWebView.webView
        }


        val te = System.currentTimeMillis()
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} get WebView Cast:${te - ts}ms $webView")
        return webView
    }

    /**
     * The view starts on the application context; callers swap in the activity as the wrapper's
     * base.
     */
    private fun buildWebView(context: Context): PooledWebView {
        val newWebView = XsWebView(MutableContextWrapper(context.applicationContext))
        val pooledWebView = PooledWebView(newWebView, false)
        if (enabled) {
            pool.add(pooledWebView)
        }
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} buildWebView $pooledWebView")
        return pooledWebView
    }

    /**
     * A view not found in pool is still released. The activity is swapped back out so a pooled
     * view keeps no reference to it.
     */
    fun recycleWebView(webView: XsWebView) {
        if (enabled) {
            pool.forEach { pooledWebView ->
                if (pooledWebView.webView == webView) {
                    val context = webView.context as MutableContextWrapper
                    context.baseContext = webView.context.applicationContext
                    pooledWebView.inUse = false
                    XsLogger.logDebug("${XsLogger.simpleNameOf(this)} recycleWebView $pooledWebView")
                }
            }
            webView.release()
            if (enabled) {
                // Same trim as in obtainWebView but on pool: only the first idle entry survives.
                val iterator = pool.iterator()
                val noUsePool =
                    mutableListOf<PooledWebView>().apply {
                        while (iterator.hasNext()){
                            val webView = iterator.next()
                            if(!webView.inUse){
                                add(webView)
                            }
                        }
                    }

                //只保留一个webView
                if(noUsePool.size>1){
                    val removeArr = noUsePool.subList(1,noUsePool.size)
                    for(pooledWebView in removeArr){
                        pooledWebView.webView.removeAllViews()
                        pooledWebView.webView.destroy()
                    }
                    pool.removeAll(removeArr.toSet())
                    Runtime.getRuntime().gc()
                    XsLogger.logDebug("${XsLogger.simpleNameOf(this)} clearPool $pool")
                }
            }
        } else {
            // When disabled, views are never kept, so recycling destroys them.
            webView.destroy()
        }
    }

    /**
     * usedCount is the number of idle pool entries. The caller's thread must have a Looper, since
     * the handler is added to that thread's queue.
     */
    private fun scheduleIdlePreload(context: Context) {
        val usedCount = pool.filter { !it.inUse }.size
        if (usedCount >= 1) {
            return
        }
        Looper.myQueue().addIdleHandler(ContextIdleHandler(context))
    }

    /** Preloads one view when the calling thread's queue next goes idle. */
    fun prepare(context: Context) = scheduleIdlePreload(context)

}
