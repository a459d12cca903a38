/*
 * Reads a JSON string from the intent extra "key_mini_app_module_info" and shows it re-indented in
 * a selectable TextView inside a ScrollView. initData writes to content, so it relies on
 * createContentView having run first.
 */
package com.ixmeto.library.activity

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import app.base.BaseActivity
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * Shows the module info that the debug panel's Info item hands over, as indented JSON.
 */
class MiniProgramInfoActivity : BaseActivity() {

    private lateinit var content: TextView

    override fun isFullScreenStatusBar() = false

    override fun createContentView(): View {
        content = TextView(this).apply {
            setPadding(32, 32, 32, 32)
            setTextIsSelectable(true)
        }
        return ScrollView(this).apply { addView(content) }
    }

    override fun initData() {
        // A missing extra is read as an empty string, not null, before parsing.
        val json = JsonParser.parseString(intent.getStringExtra("key_mini_app_module_info").orEmpty())
        content.text = GsonBuilder().setPrettyPrinting().create().toJson(json)
    }

    override fun initView() {
        title = "详情信息"
    }

    override fun initListener() {}
}
