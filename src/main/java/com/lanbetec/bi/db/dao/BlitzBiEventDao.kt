/*
 * Room queries for the BI event table that read every stored event at once or delete a batch of
 * events by primary key.
 */
package com.lanbetec.bi.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.lanbetec.bi.db.entity.BlitzBiEventEntity

@Dao
internal interface BlitzBiEventDao : BlitzBaseDao<BlitzBiEventEntity>{

    @Query("SELECT * FROM BlitzBiEvent")
    fun getAllBiEvents() : MutableList<BlitzBiEventEntity>

    /**
     * Any id with no matching row is ignored.
     */
    @Query("DELETE FROM BlitzBiEvent WHERE id IN (:ids)")
    fun deleteByIds(ids : HashSet<Long>)
}
