/*
 * Adapts a ModuleContext to the web view's offline resource lookup, answering each URL with that
 * module's result.
 */
package com.ixmeto.webview.activity

import app.core.webview.listener.OfflineFindResListener

import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.ResourceResult

class OfflineResourceProvider(val moduleContext: ModuleContext) :
    OfflineFindResListener {
    override fun findRes(url: String): ResourceResult = moduleContext.getModuleRes(url)
}
