/*
 * Holds one lazily built default Gson instance shared by all callers for parsing and serializing.
 * It also flattens an org.json object into a string-to-string map.
 */
package app.logging

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import org.json.JSONObject

object JsonUtils {

    private val gson: Gson by lazy { GsonBuilder().create() }

    fun <T> fromJson(json: String, type: Type): T {
        return gson.fromJson<T>(json, type)
    }

    fun toJson(any: Any?): String {
        if (any == null) {
            // A null input gives an empty string rather than the JSON literal null.
            return ""
        }
        return gson.toJson(any)
    }

    fun toMap(jsonObject: JSONObject): Map<String, String> {
        val resultMap = hashMapOf<String, String>()
        val keys: Iterator<String> = jsonObject.keys()
        var key: String
        var value: Any
        while (keys.hasNext()) {
            key = keys.next()
            // Nested objects and arrays are kept as their JSON text through toString and are not
            // flattened further.
            value = jsonObject[key]
            resultMap[key] = value.toString()
        }

        return resultMap
    }

}
