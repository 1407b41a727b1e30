/*
 * Runs one pass over the library under Robolectric and prints each result: stored settings, two
 * events with one unprocessed, trigger answers from pushed cohort states, the first two
 * connectivity statuses, and a CRDT state's JSON. Every step uses the same application context,
 * and the organisation name example keeps its preferences and database apart from the tests' org.
 */
package com.welredor

import com.squareup.moshi.Moshi
import com.welredor.android.Welredor
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.event.db.EventDaoImpl
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.internal.Method
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.PrimitiveOperation
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** Uses each part once; Robolectric is the Android host. Run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()

        // As RepositoryImplTest shows, version() reports the migrated version, 54, once the
        // repository is constructed.
        val settings = RepositoryImpl("example", context, Moshi.Builder().build())
        settings.store("userId", "user-1")
        println("settings: userId=${settings.get("userId")}, version=${settings.version()}")

        val events = EventDaoImpl(context, "example")
        events.insertEvents(100, EventEntity(userId = "user-1", name = "opened", time = Date()),
            EventEntity(userId = "user-1", name = "bought", time = Date(), processed = true))
        // blockingGet runs the deferred query here; only opened is unprocessed.
        println("events: ${events.countEventsSynchronous()} stored, unprocessed ${events.unprocessedEvents().blockingGet().map { it.name }}")

        val welredor = Welredor(context, "example")
        // As WelredorTest shows, a subscription made after this push still receives these states
        // first.
        welredor.queryEngine.cohortStates.onNext(mapOf("101" to listOf("dfp"), "buyers" to listOf()))
        val provider = welredor.triggersProvider()
        // The callback runs during the call, so each action prints once before it is closed.
        provider.cohorts(Method { println("triggers: cohorts $it") }).close()
        provider.triggerAction("buyers", Method { println("triggers: in buyers $it") }).close()

        // take(2) ends the stream after NOT_CONNECTED and the current status, as
        // NetworkConnectivityProviderTest expects.
        println("network: ${welredor.networkConnectivityProvider.observable.take(2).toList().blockingGet()}")

        val state = CRDTState(mapOf("clicks" to CRDTState.SingletonTupleState(PrimitiveOperation.ADD, 5)))
        println("crdt: ${Json.encodeToString(state)}, empty=${state.isEmpty()}, cleaned=${state.clean()}")
    }
}
