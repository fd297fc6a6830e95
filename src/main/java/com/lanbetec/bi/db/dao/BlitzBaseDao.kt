/*
 * Generic insert, update and delete operations that entity DAOs inherit; insert returns the new
 * row id.
 */
package com.lanbetec.bi.db.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update

internal interface BlitzBaseDao<T> {
    @Insert
    fun insert(obj: T): Long

    @Update
    fun update(obj: T)

    @Update
    fun update(objList: List<T>)

    @Delete
    fun delete(obj: T)
}
