package app.logging

import android.content.Context
import app.util.runOnMainThread

/** Shows this text as a short toast; callable from any thread. */
fun String.toast(context: Context) = runOnMainThread(ToastAction(context, this))
