/*
 * Converts maps and a BlitzUpdateCommonParam to and from JSON text using the Gson instance from
 * BlitzParser. No method throws: any exception is logged as a warning and an empty result is
 * returned instead.
 */
package com.lanbetec.bi.common

import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.blitzbi.models.BlitzUpdateCommonParam
import com.lanbetec.bi.networking.BlitzParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal object BlitzUtility{

    /**
     * Lazy, so the logger instance is only fetched the first time a conversion fails and a catch
     * block uses it.
     */
    private val mBlitzLogger: BlitzLogger by lazy {
        BlitzLogger.getInstance()
    }

    /**
     * Gets json string from dictionary
     *
     * @param dict
     */
    internal fun getJsonStringFromDictionary(dict: Map<String, Any>): String {
        try {
            return BlitzParser.getInstance().getmGson().toJson(dict)
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error casting map to json string: " + e.message, e)
        }
        // Reached only after a logged exception, so callers should treat an empty string as a
        // failed conversion.
        return ""
    }
    /**
     * Gets json string from class
     *
     * @param data
     * @param src
     */
    internal fun getJsonStringFromClass(data: BlitzUpdateCommonParam, src: Type): String {
        try {
            // Serialises against the given Type rather than the object's runtime class, so src
            // decides which fields Gson writes.
            return BlitzParser.getInstance().getmGson().toJson(data, src)
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error casting map to json string: " + e.message, e)
        }
        return ""
    }

    /**
     * Gets map from json string
     *
     * @param data
     */
    internal fun getMapFromJsonString(data: String): Map<String, Any> {
        try {
            // The anonymous TypeToken subclass keeps the generic Map<String, Any> type at runtime
            // for fromJson. Untyped JSON numbers come back as Double, so {"a":1} reads as 1.0.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            return BlitzParser.getInstance().getmGson().fromJson(data, type)
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error casting Json to Map : " + e.message, e)
        }
        return emptyMap()
    }

}
