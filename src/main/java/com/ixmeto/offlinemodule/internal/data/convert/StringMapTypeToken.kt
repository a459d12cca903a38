/*
 * Captures the generic Map<String, String> type so Gson can build string-to-string maps from JSON.
 */
package com.ixmeto.offlinemodule.internal.data.convert

import com.google.gson.reflect.TypeToken

class StringMapTypeToken : TypeToken<Map<String, String>>()
