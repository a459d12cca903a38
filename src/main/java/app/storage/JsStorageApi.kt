/*
 * Exposes key-value storage to web pages through annotated bridge methods, with each call
 * answering through its callback instead of a return value. Every entry is keyed as domain, a dot,
 * then key, so pages can share one store while keeping separate namespaces. The first four methods
 * read and write the persistent preferences store held by PrefsHolder. The memory methods use the
 * shared map in MemoryData, which lasts only as long as the process. Each method checks its
 * parameters first and reports failure with code -1, or success with code 0.
 */
package app.storage

import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.logging.PrefsHolder
import app.web.BasePlugin
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject

class JsStorageApi : BasePlugin() {
    override val pluginName = "XSSpApi"

    /**
     * 使用系统存储读取数据
     * getValue
     * 参数：{"domain":"主域名","key":"key"}
     *
     * 返回值：flag 为 success 或 fail，成功时 value 为内容（不存在时为空字符串）
     */
    @JavascriptInterface
    fun getValue(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        // A missing field makes get return null, and the safe call then leaves domain null, so the
        // empty check below rejects it.
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        // Domain is checked before key, so a call that lacks both reports only the domain error.
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // The lookup goes through the full map from all, so a stored non-string value is returned
        // as-is; a missing entry yields "". Example: domain "a.com" and key "token" read
        // "a.com.token".
        val value = PrefsHolder.sharedPreferences.all["$domain.$key"] ?: ""

        // The result is wrapped in a map under "value", so a page reads it from that field even
        // when it is "".
        callBack.onResult(BaseResult(hashMapOf("value" to value), "success", 0, "成功"))
    }

    /**
     * 使用系统存储保存数据
     * setValue
     * 参数：{"domain":"主域名","key":"key","value":"value"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun setValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        val value = params.get("value").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // An empty value is rejected, so "" can never be stored here; removeValue is the way to
        // drop an entry.
        if (value.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，value 为空"))
            return
        }
        // commit writes synchronously, so the success callback only runs after the write has
        // finished.
        PrefsHolder.editor.putString("$domain.$key", value).commit()

        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 使用系统存储删除数据
     * removeValue
     * 参数：{"domain":"主域名","key":"key"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun removeValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // Removing a key that does not exist still reports success.
        PrefsHolder.editor.remove("$domain.$key").commit()

        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 删除系统存储中以 domain 开头的所有数据
     * clearValue
     * 参数：{"domain":"主域名"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun clearValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        // A snapshot of every stored entry is taken, and its keys are then filtered by prefix.
        val allValues = PrefsHolder.sharedPreferences.all
        allValues.keys.forEach {
            // The prefix includes the dot, so "a.com" matches "a.com.token" but not
            // "a.community.x". Domain "a" would also match "a.com.token".
            if (it.startsWith("$domain.", ignoreCase = false)) {
                // Removals are only queued on the editor and are applied together by the single
                // commit below.
                PrefsHolder.editor.remove(it)
            }
        }
        PrefsHolder.editor.commit()
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }


    /**
     * 使用内存存储读取数据
     * getMemoryValue
     * 参数：{"domain":"主域名","key":"key"}
     *
     * 返回值：flag 为 success 或 fail，成功时 value 为内容（不存在时为空字符串）
     */
    @JavascriptInterface
    fun getMemoryValue(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // A missing key and a key cleared by removeMemoryValue both read back as "".
        val value = MemoryData.memorySp["$domain.$key"] ?: ""

        callBack.onResult(BaseResult(hashMapOf("value" to value), "success", 0, "成功"))
    }

    /**
     * 使用内存存储保存数据
     * setMemoryValue
     * 参数：{"domain":"主域名","key":"key","value":"value"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun setMemoryValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        val value = params.get("value").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // This matches setValue: empty values are refused, so "" appears only through the remove
        // and clear calls.
        if (value.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，value 为空"))
            return
        }
        MemoryData.memorySp.put("$domain.$key", value)
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 将内存存储中的数据置为空字符串
     * removeMemoryValue
     * 参数：{"domain":"主域名","key":"key"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun removeMemoryValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        val key = params.get("key").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，key 为空"))
            return
        }
        // The entry is overwritten with "" rather than deleted, so the key stays in the map.
        // Calling this for an absent key creates that key.
        MemoryData.memorySp.put("$domain.$key", "")
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 将内存存储中以 domain 开头的所有数据置为空字符串
     * clearMemoryValue
     * 参数：{"domain":"主域名"}
     *
     * 返回值：flag 为 success 或 fail
     */
    @JavascriptInterface
    fun clearMemoryValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain").let {
            it?.asString
        }
        if (domain.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，domain 为空"))
            return
        }
        // The loop only replaces values of keys that already exist, so the map is never
        // structurally changed while its keys are being iterated.
        MemoryData.memorySp.keys.forEach {
            if (it.startsWith("$domain.", ignoreCase = false)) {
                MemoryData.memorySp[it] = ""
            }
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }
}
