/*
 * Tests EventDaoImpl on the org database. It covers queries, updates and the count values each
 * write triggers; insertEvents with a cap that removes the oldest rows first; and deleteIds over
 * 1200 ids.
 */
package com.welredor.android.event.db

import org.robolectric.RuntimeEnvironment
import com.welredor.android.event.db.model.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventDaoImplTest {
    private val dao = EventDaoImpl(RuntimeEnvironment.getApplication(), "org")

    /**
     * The name is e plus the time, so rows can be told apart.
     */
    private fun event(time: Long, userId: String = "u", processed: Boolean = false) =
        EventEntity(userId = userId, name = "e$time", time = Date(time), processed = processed)

    @Test
    fun storesQueriesAndCountsEvents() {
        // Subscribed before inserting, so each subscription receives the initial count and then
        // one value per write.
        val count = dao.countEvents().test()
        val unpublished = dao.countUnpublishedEvents().test()
        val hasUnprocessed = dao.hasUnprocessedEvents().test()
        // The cap of 10 is not reached, so nothing is deleted; a, b and c are the new ids in
        // order.
        val (a, b, c) = dao.insertEvents(10, event(1), event(2, processed = true), event(3, "v", true))

        assertEquals(listOf(a), dao.unprocessedEvents().blockingGet().map { it.id })
        assertEquals(listOf(b), dao.processedEventsForUser("u").blockingGet().map { it.id })
        dao.setWelredorIdAndTime(b, Date(20), "w")
        assertEquals(listOf(a, c), dao.unpublishedEvents().blockingGet().map { it.id })
        assertEquals(EventEntity(b, "u", "e2", Date(20), "w", true), dao.processedEventsForUser("u").blockingGet().single())

        val first = dao.unprocessedEvents().blockingGet().single()
        // updateEvents returns the rows changed: one.
        assertEquals(1, dao.updateEvents(listOf(first.copy(processed = true))))
        dao.clearEventsOfUser("v")
        assertEquals(listOf(a, b), dao.processedEventsForUser("u").blockingGet().map { it.id })

        // Five values: the initial 0, then one each after the insert, setWelredorIdAndTime,
        // updateEvents and clearEventsOfUser. The reads in between emit nothing.
        count.assertValues(0, 3, 3, 3, 2)
        unpublished.assertValues(0, 3, 2, 2, 1)
        hasUnprocessed.assertValues(false, true, true, false, false)
    }

    @Test
    fun insertFreesRoomByDeletingTheOldest() {
        // 98 events at times 10 to 107, under a cap of 200.
        dao.insertEvents(200, *Array(98) { event(it + 10L) })
        // 98 stored plus 3 new is over the cap of 100 by one. The oldest stored row, at time 10,
        // is deleted before the insert, so the new event at time 5 is kept.
        dao.insertEvents(100, event(1000), event(1001), event(5))
        assertEquals(100, dao.countEventsSynchronous())
        assertEquals(listOf(5L) + (11L..107L) + listOf(1000L, 1001L),
            dao.unprocessedEvents().blockingGet().map { it.time.time }.sorted())
    }

    @Test
    fun deletesIdsInChunks() {
        // 1201 events under a cap of 2000, with their ids returned in order.
        val ids = dao.insertEvents(2000, *Array(1201) { event(it.toLong()) })
        // Dropping the first id leaves 1200 to delete, and the total of deleted rows is returned.
        assertEquals(1200, dao.deleteIds(ids.drop(1)))
        assertEquals(ids.take(1), dao.unprocessedEvents().blockingGet().map { it.id })
        // An empty list deletes nothing and returns 0.
        assertEquals(0, dao.deleteIds(emptyList()))
    }
}
