/*
 * Declares the Room database that stores BI events in a single table, with each event's map saved
 * as text through BlitzConverters. The companion builds it under a fixed file name.
 */
package com.lanbetec.bi.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lanbetec.bi.db.converters.BlitzConverters
import com.lanbetec.bi.db.dao.BlitzBiEventDao
import com.lanbetec.bi.db.entity.BlitzBiEventEntity

@Database(
    entities = [
        BlitzBiEventEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(
    BlitzConverters::class
)
internal abstract class BlitzAppDatabase : RoomDatabase() {
    internal abstract fun biEventDao(): BlitzBiEventDao

    internal companion object{

        internal fun buildDatabase(context : Context):BlitzAppDatabase{
            // Each call builds a new database instance. On a schema version change with no
            // migration, tables are dropped and recreated, so stored events are lost.
            return Room.databaseBuilder(context, BlitzAppDatabase::class.java, "BlitzBiDb")
                    .fallbackToDestructiveMigration()
                    .build()
        }
    }
}
