/*
 * Receives the payment result from the WeChat app and forwards it within the process through
 * LocalBroadcastManager. A loading dialog is shown while the SDK parses the incoming intent.
 * handleIntent calls back into onResp, which acts only on pay responses: it broadcasts the error
 * code and string, dismisses the dialog and finishes.
 */
package com.ixmeto.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.LoadingDialog
import app.logging.XsLogger
import app.share2.ShareConstants
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, ShareConstants.appId, false)
    }

    /**
     * Created on first use by show() in onCreate, so onResp dismisses that same dialog.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadingDialog.show()
        wxApi.handleIntent(intent, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onNewIntent")

        super.onNewIntent(intent)

        setIntent(intent)
        wxApi.handleIntent(intent, this);
    }

    override fun onReq(baseReq: BaseReq) {
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onReq")
    }

    override fun onResp(baseResp: BaseResp) {
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onResp = ")
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onResp = ${baseResp.errCode}")
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onResp = ${baseResp.errStr}")

        // Responses of any other type are only logged, which leaves the dialog up and the activity
        // open.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            XsLogger.logInfo("${XsLogger.simpleNameOf(this)} resultCode = ${baseResp.errCode}")

            // Hand the payment result to the local receiver
            val intent = Intent()
            // A receiver must register for this exact action string and read the errcode and
            // errStr extras. LocalBroadcastManager delivers it only to receivers in this process.
            intent.action = "com.ixmeto.action.localBoradcast.wxApyResult"
            intent.putExtra("errcode", baseResp.errCode)
            intent.putExtra("errStr", baseResp.errStr)

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)

            loadingDialog.dismiss()
            finish()
        }
    }
}
