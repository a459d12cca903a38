/*
 * A title bar built by inflating layout_header into this RelativeLayout and keeping the back,
 * title, refresh and two text-button views it contains. Each public setter wraps its change in
 * post and applies it through a companion helper. The changes therefore run on the main thread in
 * the order they were posted, and before the view is attached they wait until it is. The colour
 * methods parse colour strings, paint the background and pick black or white foreground by
 * brightness.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.ixmeto.library.R
import app.logging.XsLogger

class XsToolBar @kotlin.jvm.JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var leftTextButton: TextView
    private var backButton: ImageView
    private var titleView: TextView
    private var refreshButton: ImageView
    private var rightTextButton: TextView

    init {
        LayoutInflater.from(context).inflate(
            R.layout.layout_header,
            this, true,
        )

        leftTextButton = findViewById(R.id.toolbarLeftTextBtn)
        backButton = findViewById(R.id.ivBack)
        titleView = findViewById(R.id.toolbarTitle)
        refreshButton = findViewById(R.id.toolbarRefresh)
        rightTextButton = findViewById(R.id.toolbarRightTextBtn)

        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        // setOnClickLeftTextButtonListener and setOnClickRightButtonListener replace these
        // handlers, since a view holds only one click listener.
        leftTextButton.setOnClickListener(::onLeftTextClick)
        rightTextButton.setOnClickListener(::onRightTextClick)
        // Both hides are posted, so a visibility that a caller sets right after construction is
        // posted later and wins.
        setLeftTextButtonVisibility(GONE)
        setRightTextButtonVisibility(GONE)
    }

    fun setOnClickBackListener(listener: OnClickListener) {
        backButton.setOnClickListener(listener)
    }

    fun setOnClickLeftTextButtonListener(listener: OnClickListener) {
        leftTextButton.setOnClickListener(listener)
    }

    // Placeholder listener until a caller sets its own
    private fun onLeftTextClick(view: View?) {

    }

    // Placeholder listener until a caller sets its own
    private fun onRightTextClick(view: View?) {

    }

    fun setOnClickRightButtonListener(listener: OnClickListener) {
        rightTextButton.setOnClickListener(listener)
    }

    fun setOnClickRefreshListener(listener: OnClickListener) {
        refreshButton.setOnClickListener(listener)
    }

    /**
     * Posted like the other setters, so the title appears on a later main-loop turn rather than
     * during this call.
     */
    fun setTitle(title: String) {
        post {
            applyTitle(this, title)
        }
    }

    fun setToolbarColor(color: String?) {
        // If the string does not parse, the exception is logged and the background stays as it
        // was, but a title colour is still chosen below.
        try {
            val parsedColor = Color.parseColor(color)
            setBackgroundColor(parsedColor)
        } catch (e: Exception) {
            XsLogger.logError("未设置主题色，解析颜色失败")
        }
        // An unparseable colour counts as light, which gives black text.
        val titleColor = if (isLightColor(color)) {
            "#000000"
        } else {
            "#FFFFFF"
        }
        setTitleColor(Color.parseColor(titleColor))
    }

    fun isLightColor(color: String?): Boolean {
        return try {
            val parsedColor = Color.parseColor(color)
            // Darkness is one minus the weighted luma (0.299 R + 0.587 G + 0.114 B) divided by
            // 255. For #2196F3 the luma is about 125.6 and darkness about 0.507, so the colour is
            // dark and the title turns white. #808080 gives darkness about 0.498, so the title is
            // black.
            val darkness = 1 -
                    (0.299 * Color.red(parsedColor) + 0.587 * Color.green(parsedColor) + 0.114 * Color.blue(
                        parsedColor
                    )) / 255
            darkness < 0.5
        } catch (e: Exception) {
            XsLogger.logError("解析主题色失败,e = $e")
            // Any string that fails to parse is reported as light.
            true
        }
    }

    fun setTitleColor(color: String) {
        try {
            // A bad string is only logged, and the current colours stay in place.
            setTitleColor(Color.parseColor(color))
        } catch (e: Exception) {
            XsLogger.logError("未设置标题颜色，解析颜色失败")
        }
    }

    fun setTitleColor(@ColorInt color: Int) {
        post {
            applyTitleColor(this, color)
        }
    }

    fun setLeftTextButtonText(text: String) {
        post {
            applyLeftText(this, text)
        }
    }

    fun setRightTextButtonText(text: String) {
        post {
            applyRightText(this, text)
        }
    }


    /**
     * Shows or hides the back button view.
     */
    fun setLeftButtonVisibility(visibility: Int) {
        post {
            applyBackVisibility(this, visibility)
        }
    }

    fun setRefreshButtonVisibility(visibility: Int) {
        post {
            applyRefreshVisibility(this, visibility)
        }
    }

    fun setLeftTextButtonVisibility(visibility: Int) {
        post {
            applyLeftTextVisibility(this, visibility)
        }
    }

    fun setRightTextButtonVisibility(visibility: Int) {
        post {
            applyRightTextVisibility(this, visibility)
        }
    }

    companion object {
        private fun applyBackVisibility(toolbar: XsToolBar, visibility: Int) {
            toolbar.backButton.visibility = visibility
        }

        private fun applyRefreshVisibility(toolbar: XsToolBar, visibility: Int) {
            toolbar.refreshButton.visibility = visibility
        }

        private fun applyLeftTextVisibility(toolbar: XsToolBar, visibility: Int) {
            toolbar.leftTextButton.visibility = visibility
        }

        private fun applyRightTextVisibility(toolbar: XsToolBar, visibility: Int) {
            toolbar.rightTextButton.visibility = visibility
        }

        /**
         * One colour covers the title, both text buttons and the back icon, which is tinted by a
         * colour filter. The refresh icon is left untouched.
         */
        private fun applyTitleColor(toolbar: XsToolBar, color: Int) {
            toolbar.titleView.setTextColor(color)
            toolbar.leftTextButton.setTextColor(color)
            toolbar.rightTextButton.setTextColor(color)
            toolbar.backButton.setColorFilter(color)
        }

        private fun applyTitle(toolbar: XsToolBar, title: String) {
            toolbar.titleView.text = title
        }

        private fun applyLeftText(toolbar: XsToolBar, text: String) {
            toolbar.leftTextButton.text = text
        }

        private fun applyRightText(toolbar: XsToolBar, text: String) {
            toolbar.rightTextButton.text = text
        }
    }
}
