/*
 * A plain Dialog showing dialog_loading with one text view for the percentage. show, dismiss and
 * setProgress post their work to the main looper, so they can be called from any thread, and the
 * change happens after the call returns.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.id as ViewIds

class LoadingDialog(context: Context) : Dialog(context) {

    private lateinit var mText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.dialog_loading)
        mText = findViewById(ViewIds.tv_text)
        setCanceledOnTouchOutside(false)
    }

    /**
     * For progress 40 the text reads 加载中: 40%.
     */
    fun setProgress(progress: Int) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { mText.text = "加载中: $progress%" }
    }

    override fun show() {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            super.show()
        }
    }

    override fun dismiss() {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            super.dismiss()
        }
    }
}
