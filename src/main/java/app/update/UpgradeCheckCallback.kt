/*
 * Handles the HTTP reply of an upgrade check. It parses the JSON into UpgradeResp and decides
 * whether the remote build is newer than the installed one. Depending on mode, it then either
 * shows a VersionDialog or sends a broadcast limited to this package. Non-forced versions the user
 * has already dismissed are skipped, using two preference keys that the dialog's cancel action
 * writes. VersionChecker.updateCancelled works as a one-dialog-at-a-time latch: it is set before a
 * dialog is built and cleared by ResetDialogShowingAction on dismiss. Confirm either opens a
 * distribution link, or downloads the APK, renames it and launches the system installer, with
 * progress and button state fed back to the dialog.
 */
package app.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import androidx.core.content.FileProvider
import app.util.runOnMainThread as runOnMain
import app.logging.AppInfoUtils
import app.logging.HttpHelper
import app.logging.JsonUtils
import app.logging.PrefsHolder
import app.logging.XsLogger
import app.logging.toast
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.upgrade.entity.UpgradeResp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * showToast turns on the feedback toasts for failures and for the up-to-date case; mode picks
 * dialog or broadcast notification.
 */
class UpgradeCheckCallback(private val showToast: Boolean, private val context: Activity, private val mode: UpdateResponseMode) : Callback {
    /**
     * A network failure only produces an optional toast; no other state changes.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (showToast) {
            "".toast(context)
        }
    }

    /**
     * OkHttp calls this off the main thread, so the dialog and broadcast work below is posted
     * through runOnMain.
     */
    override fun onResponse(call: Call, response: Response) {
        // Only HTTP 200 is parsed; any other status closes the response and, when showToast is
        // set, toasts its reason phrase.
        if (response.code == 200) {
            val responseBody = response.body
            if (responseBody != null) {
                // string() reads the whole body and closes it, so the body can be consumed only
                // once.
                val responseString = responseBody.string()
                if (responseString != null) {
                    // The anonymous TypeToken subclass captures UpgradeResp as a reflective Type,
                    // which is handed to JsonUtils.
                    val type = object : TypeToken<UpgradeResp>() {}.type
                    val upgradeResp = JsonUtils.fromJson<UpgradeResp?>(responseString, type)
                    if (upgradeResp != null) {
                        // A server-level code other than 200 gets the same up-to-date toast as a
                        // build that is not newer.
                        if (upgradeResp.code == 200) {//成功
                            var shouldUpdate = false

                            // The installed versionCode, turned into a string and later compared
                            // as an integer with the server's shortVersion.
                            val currentVersionCode = AppInfoUtils.getVersionCode(context).toString()
                            val currentVersionName = AppInfoUtils.getVersionName(context)

                            val newestShortVersion = upgradeResp.data.shortVersion
                            val newestVersion = upgradeResp.data.version

                            // All four strings must be non-empty; otherwise shouldUpdate stays
                            // false and the up-to-date toast is shown when showToast is set.
                            if (!newestShortVersion.isNullOrEmpty() && !newestVersion.isNullOrEmpty() && currentVersionCode.isNotEmpty() && !TextUtils.isEmpty(currentVersionName)) {

                                val newestShort = newestShortVersion.toInt()
                                val currentShort = currentVersionCode.toInt()

                                // A higher shortVersion decides on its own; the dotted version
                                // names are compared only when it is equal or lower.
                                if (newestShort > currentShort) {
                                    shouldUpdate = true
                                } else {

                                    // Missing parts default to 0, so current "1.2" is treated as
                                    // 1.2.0; parts after the third are ignored.
                                    val currentVersionArray = currentVersionName!!.split('.')
                                    var currentFirstVersion = 0
                                    var currentSecondVersion = 0
                                    var currentThirdVersion = 0

                                    if (currentVersionArray.isNotEmpty()) {
                                        currentFirstVersion = currentVersionArray[0].toInt()
                                    }

                                    if (currentVersionArray.size >= 2) {
                                        currentSecondVersion = currentVersionArray[1].toInt()
                                    }

                                    if (currentVersionArray.size >= 3) {
                                        currentThirdVersion = currentVersionArray[2].toInt()
                                    }

                                    val newestVersionArray = newestVersion.split('.')
                                    var newestFirstVersion = 0
                                    var newestSecondVersion = 0
                                    var newestThirdVersion = 0

                                    if (newestVersionArray.isNotEmpty()) {
                                        newestFirstVersion = newestVersionArray[0].toInt()
                                    }

                                    if (newestVersionArray.size >= 2) {
                                        newestSecondVersion = newestVersionArray[1].toInt()
                                    }

                                    if (newestVersionArray.size >= 3) {
                                        newestThirdVersion = newestVersionArray[2].toInt()
                                    }

                                    if (newestFirstVersion > currentFirstVersion || newestFirstVersion == currentFirstVersion && newestSecondVersion > currentSecondVersion || newestFirstVersion == currentFirstVersion && newestSecondVersion == currentSecondVersion && newestThirdVersion > currentThirdVersion) {
                                        shouldUpdate = true
                                    }
                                }
                            }


                            if (shouldUpdate) {
                                //非强制更新时，用户已取消过的版本不再提醒
                                val noShowCondition = upgradeResp.data.forceUpdate != true && run {
                                    // A forced update short-circuits the && before this block
                                    // runs, so it is always shown. Otherwise the prompt is skipped
                                    // only when both remote values are non-empty and exactly equal
                                    // to the stored cancelled pair. For example, cancelled
                                    // 12/1.2.0 against remote 13/1.3.0 prompts again.
                                    val remoteShortVersion = upgradeResp.data.shortVersion ?: ""
                                    val remoteLongVersion = upgradeResp.data.version ?: ""
                                    // These keys are written by the dialog's cancelAction below
                                    // when the user closes the prompt.
                                    val cancelShortVersion = PrefsHolder.sharedPreferences.getString("key_cancel_short_version", "")
                                    val cancelLongVersion = PrefsHolder.sharedPreferences.getString("key_cancel_long_version", "")
                                    !TextUtils.isEmpty(remoteShortVersion) && !TextUtils.isEmpty(remoteLongVersion) &&
                                            !TextUtils.isEmpty(cancelShortVersion) && !TextUtils.isEmpty(cancelLongVersion) &&
                                            TextUtils.equals(remoteShortVersion, cancelShortVersion) &&
                                            TextUtils.equals(remoteLongVersion, cancelLongVersion)
                                }



                                // A skipped version produces no dialog, no broadcast and no toast,
                                // whatever showToast is.
                                if (!noShowCondition) {
                                    // Posted to the main thread because views and the dialog are
                                    // created and changed inside this block.
                                    runOnMain {
                                        XsLogger.logInfo("${XsLogger.simpleNameOf(this@UpgradeCheckCallback)} 发现新版本，当前通知模式为${mode.name}")

                                        if (mode == UpdateResponseMode.DIALOG) {//Dialog通知模式

                                            // The latch means a second check arriving while a
                                            // dialog is open finds it true and shows nothing; the
                                            // dismiss listener set below clears it.
                                            if (!VersionChecker.updateCancelled) {
                                                VersionChecker.updateCancelled = true

                                                val upgradeDialog = VersionDialog(context)

                                                //更新内容
                                                val content = upgradeResp.data.changeLog ?: ""

                                                //强制更新时没有关闭按钮
                                                if (upgradeResp.data.forceUpdate == true) {
                                                    upgradeDialog.cancelButton.visibility = View.GONE
                                                } else {
                                                    upgradeDialog.cancelButton.visibility = View.VISIBLE
                                                }

                                                //点击关闭
                                                val cancelAction: (VersionDialog) -> Unit = { theDialog: VersionDialog ->
                                                    //不再提醒升级版本
                                                    val newestShortVersion = upgradeResp.data.shortVersion ?: ""
                                                    val newestVersion = upgradeResp.data.version ?: ""
                                                    PrefsHolder.editor.putString("key_cancel_short_version", newestShortVersion).commit()
                                                    PrefsHolder.editor.putString("key_cancel_long_version", newestVersion).commit()
                                                    theDialog.dismiss()
                                                }

                                                // Replaces the dismiss-only cancel listener that
                                                // VersionDialog installs in init, so the skipped
                                                // version is recorded before dismissing; commit()
                                                // writes synchronously.
                                                upgradeDialog.setOnCancelClick(cancelAction)

                                                //点击确认
                                                val confirmAction: (VersionDialog) -> Unit = { theDialog: VersionDialog ->
                                                    val downloadUrl = upgradeResp.data.downloadPath

                                                    if (TextUtils.isEmpty(downloadUrl)) {
                                                        // With no direct download URL, the distribution link
                                                        // is opened in a viewer, and the dialog stays open
                                                        // in that case.
                                                        val distributionUrl = upgradeResp.data.appDistributionLink
                                                        if (TextUtils.isEmpty(distributionUrl)) {
                                                            "下载地址与分发地址均为空，请重试".toast(context)
                                                            // Dismissing here also clears the updateCancelled
                                                            // latch through the dismiss listener.
                                                            theDialog.dismiss()
                                                        } else {
                                                            val uri = Uri.parse(distributionUrl)
                                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                                            context.startActivity(intent)
                                                        }
                                                    } else {
                                                        //禁用底部两个按钮
                                                        theDialog.setConfirmEnabled(false)
                                                        theDialog.setCancelEnabled(false)

                                                        // getExternalFilesDir returns null when external
                                                        // storage is unavailable, which leaves dirPath
                                                        // empty; the download and the renamed APK both use
                                                        // this app-specific directory.
                                                        val dirPath = context.getExternalFilesDir("")?.absolutePath ?: ""

                                                        "".toast(context)

                                                        //下载回调
                                                        val downloadCallback = object: VersionChecker.VersionCallback {
                                                            // Both buttons are re-enabled first, so the user can
                                                            // retry or close even if installation fails below.
                                                            override fun onSuccess(path: String) {//下载后的新App路径

                                                                //更新底部按钮
                                                                theDialog.setConfirmEnabled(true)
                                                                theDialog.setCancelEnabled(true)

                                                                context.apply {
                                                                    "更新包已下载，正在跳转安装页".toast(this)

                                                                    //重命名apk
                                                                    val newestApkString = dirPath + "/new.apk"

                                                                    // The adapter turns a null download path into "",
                                                                    // which gives a File that does not exist, so that
                                                                    // case ends at the not-found toast.
                                                                    val oldFile = File(path)

                                                                    if (oldFile.exists() && oldFile.renameTo(File(newestApkString))) {//重命名成功
                                                                        val newestApkFile = File(newestApkString)

                                                                        // Checked again after the rename; the returns here
                                                                        // leave onSuccess only and keep the dialog open.
                                                                        if (!newestApkFile.exists()) {
                                                                            "安装包不存在，请重试".toast(this)
                                                                            return
                                                                        } else {
                                                                            val intent = Intent(Intent.ACTION_VIEW)
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android7.0及以上

                                                                                // The authority must match a FileProvider declared
                                                                                // for this package, otherwise getUriForFile throws.
                                                                                val authority = packageName + ".fileprovider"
                                                                                val uriForFile = FileProvider.getUriForFile(this, authority, newestApkFile)
                                                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                intent.setDataAndType(uriForFile, "application/vnd.android.package-archive")

                                                                            } else {
                                                                                intent.setDataAndType(Uri.fromFile(newestApkFile), "application/vnd.android.package-archive")
                                                                            }

                                                                            startActivity(intent)
                                                                        }
                                                                    } else {
                                                                        "安装包不存在，请重试".toast(this)
                                                                        return
                                                                    }
                                                                }
                                                            }

                                                            // A failed download re-enables the buttons and
                                                            // toasts the message that the adapter below passes
                                                            // in.
                                                            override fun onError(info: String) {
                                                                //更新底部按钮
                                                                theDialog.setConfirmEnabled(true)
                                                                theDialog.setCancelEnabled(true)

                                                                info.toast(context)
                                                            }

                                                            // Updates are posted to the main thread. The bar is
                                                            // hidden at 0 and 100 and visible in between, so 45
                                                            // shows it at 45%.
                                                            override fun onProgress(progress: Int) {
                                                                runOnMain {
                                                                    theDialog.progressBar.progress = progress
                                                                    if (progress == 100 || progress == 0) {
                                                                        theDialog.progressBar.visibility = View.GONE
                                                                    } else {
                                                                        theDialog.progressBar.visibility = View.VISIBLE
                                                                    }
                                                                }
                                                            }
                                                        }


                                                        //http下载封装
                                                        HttpHelper.downloadFile(
                                                            context,
                                                            upgradeResp.data.downloadPath!!,
                                                            dirPath, object : HttpHelper.DownloadCallback {
                                                            // Adapts HttpHelper's callback: a nullable path
                                                            // becomes "", and the parameterless failure becomes
                                                            // a fixed message sent to downloadCallback.
                                                            override fun onSuccess(path: String?) {
                                                                downloadCallback.onSuccess(path ?: "")
                                                            }

                                                            override fun onFailure() {
                                                                downloadCallback.onError("下载失败，请重试")
                                                            }

                                                            override fun onProgress(progress: Int) {
                                                                downloadCallback.onProgress(progress)
                                                            }
                                                        })
                                                    }
                                                }
                                                upgradeDialog.setOnConfirmClick(confirmAction)

                                                // Any dismissal clears the updateCancelled latch so
                                                // a later check can show a dialog again. This covers
                                                // cancel, the case where both URLs are empty, and
                                                // dismiss().
                                                val dismissAction = { theDialog: VersionDialog ->
                                                    ResetDialogShowingAction.invoke(theDialog)
                                                }

                                                upgradeDialog.setOnDismiss(dismissAction)

                                                //内容
                                                if (TextUtils.isEmpty(content)) {
                                                    // An empty change log hides the text view rather
                                                    // than leaving a blank area.
                                                    upgradeDialog.changeLogView.visibility = View.GONE
                                                } else {
                                                    upgradeDialog.changeLogView.visibility = View.VISIBLE
                                                    upgradeDialog.changeLogView.text = content
                                                }

                                                // Together with setCancelable(false) in
                                                // VersionDialog, this means only the buttons or code
                                                // can close the dialog.
                                                upgradeDialog.dialog.setCanceledOnTouchOutside(false)

                                                if (!upgradeDialog.dialog.isShowing) {
                                                    runOnMain {
                                                        upgradeDialog.dialog.show()
                                                        upgradeDialog.dialog.window?.setBackgroundDrawableResource(
                                                            android.R.color.transparent
                                                        )
                                                    }
                                                }

                                            }

                                        } else {//广播通知模式

                                            // Broadcast mode shows no dialog and uses no latch.
                                            // Setting the package limits delivery to receivers in
                                            // this app, and the "path" extra carries the download
                                            // path, which may be null.
                                            val intent = Intent()
                                            intent.action = "com.ixmeto.action.broadcast.newAppPath"
                                            intent.putExtra("path", upgradeResp.data.downloadPath)
                                            intent.`package` = context.packageName
                                            context.sendBroadcast(intent)

                                            XsLogger.logInfo("${XsLogger.simpleNameOf(this@UpgradeCheckCallback)} 发现新版本，广播${intent.action}")
                                        }

                                    }
                                }
                            } else {
                                // Reached when the remote build is not newer or one of the version
                                // strings was empty.
                                if (showToast) {
                                    "当前已是最新版本".toast(context)
                                }
                            }
                        } else {
                            if (showToast) {
                                "当前已是最新版本".toast(context)
                            }
                        }
                    }
                }
            }
        } else {
            // Closed here because the body is never read on this branch.
            response.close()
            if (showToast) {
                response.message.toast(context)
            }
        }
    }
}
