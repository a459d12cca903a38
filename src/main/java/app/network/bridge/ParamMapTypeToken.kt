/*
 * Gson type token for a string-to-string map, used to parse upload headers.
 */
package app.network.bridge

import com.google.gson.reflect.TypeToken

class ParamMapTypeToken : TypeToken<Map<String, String>>() {

}
