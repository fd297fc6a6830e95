/*
 * One stored BI event. A null id lets Room autogenerate the key on insert, and the map is stored
 * in column eventZMap.
 */
package com.lanbetec.bi.db.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "BlitzBiEvent")
@Keep
data class BlitzBiEventEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long? = null,

    @ColumnInfo(name = "eventZMap")
    var event : Map<String, Any>? = null
)
