/*
 * Room type converters that turn an event map into JSON text for storage and back again on read,
 * using the shared Gson instance.
 */
package com.lanbetec.bi.db.converters

import androidx.room.TypeConverter
import com.lanbetec.bi.blitzbi.BlitzLogger
import com.lanbetec.bi.networking.BlitzParser
import com.google.gson.reflect.TypeToken

/**
 * This class is using to typecast db string to value and vice versa
 */
internal class BlitzConverters {


    private val mBlitzLogger: BlitzLogger by lazy {
        BlitzLogger.getInstance()
    }

    @TypeConverter
    internal fun MapToEntity(value: String): Map<String,Any> {
        return try {
            // Gson reads numbers in the stored text back as Double, so a stored 5 returns as 5.0.
            BlitzParser.getInstance().getmGson().fromJson(
                value,
                object : TypeToken<Map<String, Any>>() {}.type
            )
        } catch (e: Exception) {
            mBlitzLogger.w("[BlitzBi]", "Error while converting Map to Entity" ,e)
            // A malformed stored string gives an empty map after a warning, so reading the row
            // still succeeds.
            emptyMap()
        }
    }


    @TypeConverter
    internal fun MapToDatabase(value: Map<String,Any>): String {
        return try {
            BlitzParser.getInstance().getmGson().toJson(value)
        } catch (e: Exception) {
            // On failure an empty string is written, so the original map's contents are not kept
            // in that row.
            mBlitzLogger.w("[BlitzBi]", "Error while converting Map to Database" ,e)
            ""
        }

    }
}
