/*
 * Stores events in one SQLite table. Queries are Singles that read only when subscribed. Counts
 * are Flowables that re-run queryNumEntries each time the writes processor emits. Every mutating
 * method goes through write, which makes the change and then signals writes, so each open count
 * subscription gets one new value per change.
 */
package com.welredor.android.event.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor
import java.util.Date

/**
 * The events of one organisation in the table `events` of its own SQLite database.
 */
class EventDaoImpl(context: Context, organisationId: String) : EventDao() {

    /**
     * Opens, creating it if needed, the file welredor-<organisationId>.db at schema version 1.
     * Only the writable database is kept from the helper.
     */
    private val db: SQLiteDatabase = object : SQLiteOpenHelper(context, "welredor-$organisationId.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT NOT NULL, " +
                "name TEXT NOT NULL, time INTEGER NOT NULL, welredorId TEXT, processed INTEGER NOT NULL)"
        )

        // With the version fixed at 1 this is not called, so the table's schema is only ever the
        // one from onCreate.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    /** Emits on subscription and after every write, so the counts re-read the table. */
    private val writes = BehaviorProcessor.createDefault(Unit)

    /**
     * Single.fromCallable defers the query, so it runs on each subscription, not when this method
     * is called.
     */
    override fun unprocessedEvents(): Single<List<EventEntity>> = select("processed = 0")

    override fun processedEventsForUser(userId: String) = select("processed = 1 AND userId = ?", userId)

    /**
     * Unpublished means no welredorId has been set yet, which only setWelredorIdAndTime or
     * updateEvents do.
     */
    override fun unpublishedEvents() = select("welredorId IS NULL")

    override fun countUnpublishedEvents() = count("welredorId IS NULL")

    /**
     * A null where clause counts every row.
     */
    override fun countEvents() = count(null)

    /**
     * Runs on the caller's thread and narrows the Long count to Int.
     */
    override fun countEventsSynchronous() = DatabaseUtils.queryNumEntries(db, TABLE).toInt()

    override fun setWelredorIdAndTime(eventId: Long, time: Date, welredorId: String) = write {
        val values = ContentValues().apply {
            put("time", time.time)
            put("welredorId", welredorId)
        }
        // Replaces both time and welredorId. An id that isn't stored updates nothing, but writes
        // is still signalled.
        db.update(TABLE, values, "id = ?", arrayOf("$eventId"))
        Unit
    }

    /**
     * Emits the number of unprocessed rows, not just 0 or 1.
     */
    override fun hasUnprocessedEventsAsInt() = count("processed = 0")

    override fun deleteOldest(number: Int) = write {
        // Takes the oldest by time, with id breaking ties, and returns how many were deleted. For
        // example, with number 1 and stored times 10, 11, 12, only the row at time 10 goes.
        db.delete(TABLE, "id IN (SELECT id FROM events ORDER BY time, id LIMIT ?)", arrayOf("$number"))
    }

    override fun doDeleteIds(ids: List<Long>) = write {
        // Each id is bound to its own ?, so a single call is subject to SQLite's limit on bound
        // parameters. Returns the number of rows deleted.
        db.delete(TABLE, "id IN (${ids.joinToString { "?" }})", ids.map { "$it" }.toTypedArray())
    }

    /**
     * Read synchronously, with the cursor closed by use. There is no ORDER BY, so the order is
     * whatever SQLite returns.
     */
    override fun allEventIds() = db.query(TABLE, arrayOf("id"), null, null, null, null, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toList()
    }

    override fun clearEventsOfUser(userId: String) = write {
        db.delete(TABLE, "userId = ?", arrayOf(userId))
        Unit
    }

    override fun updateEvents(events: List<EventEntity>) = write {
        // Writes every column except id, matched by each entity's id. The result is the total
        // number of rows changed, so an entity whose id isn't stored adds 0.
        events.sumOf { db.update(TABLE, it.values(), "id = ?", arrayOf("${it.id}")) }
    }

    override fun trackEvents(vararg event: EventEntity) = write {
        // Returns the new row ids in argument order. If one insert throws, earlier rows stay
        // inserted and writes is not signalled, because also never runs.
        event.map { db.insertOrThrow(TABLE, null, it.values()) }
    }

    /**
     * Null columns select all of them in table order (id, userId, name, time, welredorId,
     * processed), which entity() reads by index.
     */
    private fun select(where: String, vararg args: String) = Single.fromCallable {
        db.query(TABLE, null, where, args, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.entity() else null }.toList()
        }
    }

    /**
     * onBackpressureLatest keeps only the newest signal for a lagging subscriber, so several
     * writes can produce one count. The count runs on whichever thread emits.
     */
    private fun count(where: String?): Flowable<Int> =
        writes.onBackpressureLatest().map { DatabaseUtils.queryNumEntries(db, TABLE, where).toInt() }

    /**
     * The signal is sent only after block returns; a throwing block sends none.
     */
    private fun <T> write(block: () -> T): T = block().also { writes.onNext(Unit) }

    /**
     * processed is stored as an integer, so any non-zero value reads as true.
     */
    private fun Cursor.entity() =
        EventEntity(getLong(0), getString(1), getString(2), Date(getLong(3)), getString(4), getInt(5) != 0)

    /**
     * id is left out, so inserts get an AUTOINCREMENT id and updates keep the stored one; the
     * Boolean processed is bound as 1 or 0.
     */
    private fun EventEntity.values() = ContentValues().apply {
        put("userId", userId)
        put("name", name)
        put("time", time.time)
        put("welredorId", welredorId)
        put("processed", processed)
    }

    private companion object {
        const val TABLE = "events"
    }
}
