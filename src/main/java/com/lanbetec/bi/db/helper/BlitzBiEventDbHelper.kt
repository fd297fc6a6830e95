package com.lanbetec.bi.db.helper

import com.lanbetec.bi.blitzbi.BlitzBiService
import com.lanbetec.bi.db.entity.BlitzBiEventEntity

/**
 * This class is using to write and read bi event from db
 */
internal class BlitzBiEventDbHelper {

    private val mBlitzBiService: BlitzBiService by lazy {
        BlitzBiService.getInstance()
    }

    /**
     * Insert event
     *
     * @param event Add event Map<String,Any> to db
     */
    internal fun insertEvent(event : Map<String,Any>): BlitzBiEventEntity {
        // The inserted entity keeps a null id, so the returned copy carries the generated id
        // instead.
        val id = mBlitzBiService.getDatabase().biEventDao().insert(BlitzBiEventEntity(event = event))
        return BlitzBiEventEntity(id,event)
    }

    /**
     * Gets all events
     *
     * @return list of BlitzBiEventEntity from db
     */
     internal fun getAllEvents() : MutableList<BlitzBiEventEntity>{
        return mBlitzBiService.getDatabase().biEventDao().getAllBiEvents()
    }

    /**
     * Remove events
     *
     * @param entities list of BlitzBiEventEntity to delete from db
     */
    internal fun removeEvents(entities: MutableList<BlitzBiEventEntity>){
        // Rows are matched by id only, so the event maps do not need to match what is stored.
        mBlitzBiService.getDatabase().biEventDao().deleteByIds(getAllDeletableIds(entities))
    }

    private fun getAllDeletableIds(entities: MutableList<BlitzBiEventEntity>) : HashSet<Long>{
        val allIds = hashSetOf<Long>()
        entities.forEach {
            // Every entity needs an id, as from insertEvent or getAllEvents. A null id throws
            // before anything is deleted. Duplicate ids collapse in the set.
            allIds.add(it.id!!)
        }
        return allIds
    }
}
