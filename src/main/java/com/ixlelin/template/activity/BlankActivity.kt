/*
 * Receives a launching intent, logs its data URI and push extras, and saves a URI string under
 * key_uri in the shared preferences before relaunching the app. MainActivity later reads that key
 * and clears it.
 */
package com.ixlelin.template.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.logging.XsLogger
import app.logging.PrefsHolder

class BlankActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XsLogger.logInfo("BlankActivity onCreate")

        printIntentData(intent)
        com.blankj.utilcode.util.AppUtils.relaunchApp(true)
    }

    private fun printIntentData(intent: Intent?) {
        val uri = intent?.getData()
        XsLogger.logInfo("BlankActivity printIntentData uri: $uri")
        // Missing extras log as 0 and an empty payload. If the intent itself is null, msgId and
        // pushType log as null.
        val msgId = intent?.getLongExtra("msgId",0L)
        val pushType = intent?.getIntExtra("pushType",0)
        val payload = intent?.getStringExtra("payload") ?:""
        XsLogger.logError("BlankActivity printIntentData msgId = $msgId, pushType = $pushType, payload = $payload")
        XsLogger.logError("BlankActivity printIntentData uri?.host:${uri?.host}")
        // If the data URI's scheme contains gtpushscheme, the payload is stored with every #
        // removed, so "a#b" becomes "ab". Otherwise the data URI's own string is stored, which may
        // be null.
        if (uri?.scheme?.contains("gtpushscheme") == true) {
            val uriStr = payload.replace("#","")
            // commit writes synchronously, so the value is saved before relaunchApp runs.
            PrefsHolder.editor.putString("key_uri",uriStr).commit()
        }else{
            val uriStr = intent?.data?.toString()
            PrefsHolder.editor.putString("key_uri",uriStr).commit()
        }
    }
}
