/*
 * Defines the data-access contract for stored events, leaving queries and writes to subclasses and
 * implementing the size cap and chunked deletion on top of them. insertEvents and limitEvents read
 * countEventsSynchronous and pass the computed excess to deleteOldest. deleteIds splits id lists
 * into chunks before calling doDeleteIds.
 */
package com.welredor.android.event.db

import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date

abstract class EventDao {

    abstract fun unprocessedEvents(): Single<List<EventEntity>>

    abstract fun processedEventsForUser(userId: String): Single<List<EventEntity>>

    abstract fun unpublishedEvents(): Single<List<EventEntity>>

    abstract fun countUnpublishedEvents(): Flowable<Int>

    abstract fun countEvents(): Flowable<Int>

    abstract fun countEventsSynchronous(): Int

    abstract fun setWelredorIdAndTime(eventId: Long, time: Date, welredorId: String)

    protected abstract fun hasUnprocessedEventsAsInt(): Flowable<Int>

    open fun hasUnprocessedEvents(): Flowable<Boolean> = hasUnprocessedEventsAsInt().map { it > 0 }

    protected abstract fun deleteOldest(number: Int): Int

    protected abstract fun doDeleteIds(ids: List<Long>): Int

    protected abstract fun allEventIds(): List<Long>

    abstract fun clearEventsOfUser(userId: String)

    abstract fun updateEvents(events: List<EventEntity>): Int

    open fun deleteIds(ids: List<Long>): Int {
        // Example: 1,200 ids become chunks of 500, 500 and 200, and the three deleted counts are
        // summed. An empty list makes no calls and returns 0.
        return ids.chunked(IDS_CHUNK_SIZE).sumBy(::doDeleteIds)
    }

    open fun limitEvents(maxEvents: Int) {
        val number = countEventsSynchronous()
        // Trims only when over the limit: 120 stored with a maximum of 100 deletes the 20 oldest.
        if (number > maxEvents) {
            deleteOldest(number - maxEvents)
        }
    }

    protected abstract fun trackEvents(vararg event: EventEntity): List<Long>

    open fun insertEvents(maxEvents: Int, vararg event: EventEntity): List<Long> {
        // Example: 3 new events, 98 stored and a maximum of 100 give an excess of 1, so one oldest
        // event is deleted before the insert.
        val excess = event.size + countEventsSynchronous() - maxEvents
        if (excess > 0) {
            deleteOldest(excess)
        }
        return trackEvents(*event)
    }

    companion object {
        private const val IDS_CHUNK_SIZE = 500
    }
}
