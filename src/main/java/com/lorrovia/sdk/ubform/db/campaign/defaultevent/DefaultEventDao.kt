/*
 * Keeps queued campaign events and named tracking values in two SQLite tables. Every method
 * returns a cold Flow, so the database is touched only when the flow is collected, and collecting
 * it again repeats the query. CampaignManager writes the fetch time through updateTracking, and
 * lastFetchTime reads it back.
 */
package com.lorrovia.sdk.ubform.db.campaign.defaultevent

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lorrovia.sdk.ubform.eventengine.defaultevents.model.DefaultEventModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The campaign event queue and the campaign tracking values. Each call is a Flow of one
 * emission that runs its query on the IO dispatcher.
 */
internal class DefaultEventDao(context: Context) {
    private val helper = object : SQLiteOpenHelper(context, "lorrovia_events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT never reuses an id, so ids keep growing after emptyEventQueue clears
            // the table.
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, campaign_form_id TEXT, banner_position TEXT)")
            // name is the primary key, which is what makes updateTracking's CONFLICT_REPLACE
            // overwrite an existing value.
            db.execSQL("CREATE TABLE tracking (name TEXT PRIMARY KEY, value TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * writableDatabase opens the database, and creates it on first use, inside the flow, so that
     * work also runs on the IO dispatcher.
     */
    private fun <T> once(query: SQLiteDatabase.() -> T): Flow<T> = flow { emit(helper.writableDatabase.query()) }.flowOn(Dispatchers.IO)

    fun insert(event: DefaultEventModel) = once {
        insert("events", null, ContentValues().apply {
            put("campaign_id", event.campaignId)
            put("campaign_form_id", event.campaignFormId)
            put("banner_position", event.bannerPosition)
        })
    }

    /** The ids of the queued events. */
    fun getEventsInQueue() = once {
        // The cursor starts before its first row, so each element moves to the next row before
        // reading it; use closes the cursor once the list is built.
        rawQuery("SELECT id FROM events", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
    }

    fun getByIds(ids: List<Long>) = once {
        // Each id gets one placeholder. For ids 4, 7 and 9 the clause reads "IN (?, ?, ?)", with
        // "4", "7" and "9" bound as strings.
        rawQuery(
            "SELECT campaign_id, campaign_form_id, banner_position FROM events WHERE id IN (${ids.joinToString { "?" }})",
            Array(ids.size) { ids[it].toString() }
        ).use { c -> List(c.count) { c.moveToNext(); DefaultEventModel(c.getString(0), c.getString(1), c.getString(2)) } }
    }

    /** Creates or replaces the tracking value stored under name. */
    fun updateTracking(name: String, value: Any) = once {
        insertWithOnConflict("tracking", null, ContentValues().apply {
            put("name", name)
            put("value", value.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun emptyEventQueue() = once { delete("events", null, null) }

    /** When the active campaigns were last fetched, in epoch milliseconds; 0 before any fetch. */
    val lastFetchTime: Flow<Long>
        get() = once {
            // updateTracking stored the time as text, so it is parsed back with toLong.
            rawQuery("SELECT value FROM tracking WHERE name = ?", arrayOf(LAST_FETCH_TIME)).use { c ->
                if (c.moveToFirst()) c.getString(0).toLong() else 0L
            }
        }

    companion object {
        const val LAST_FETCH_TIME = "CampaignsLastFetchTime"
    }
}
