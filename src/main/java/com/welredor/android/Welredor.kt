/*
 * Wires the library together for one organisation. Errors go to Android's log, and a QueryEngine
 * supplies cohort states. An anonymous TriggersProviderSyntax bundles a metric tracker, an
 * activity tracker backed by the organisation's repository, and a function queue. The init block
 * starts that queue with a TriggersProviderImpl over the engine's cohort states, so functions
 * queued before then run at that point. The connectivity provider gets the construction time as
 * the end of its initial wait and the system clock to compare against it.
 */
package com.welredor.android

import android.content.Context
import android.util.Log
import com.squareup.moshi.Moshi
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.internal.ActivityTracker
import com.welredor.android.internal.FunctionQueue
import com.welredor.android.internal.RunningDependencies
import com.welredor.android.internal.TriggersProviderImpl
import com.welredor.android.internal.TriggersProviderSyntax
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.queryengine.QueryEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The library's start: creates its parts for one organisation and starts them. */
class Welredor(context: Context, organisationId: String) {
    /**
     * Read once at construction. Because it equals the clock at that moment, the connectivity
     * provider's wait until this time is already over, or nearly so, when it starts.
     */
    private val createdAt = System.currentTimeMillis()

    /**
     * Reports only go to logcat under the tag Welredor; nothing is rethrown to the caller.
     */
    private val errorReporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) {
            Log.e("Welredor", message, throwable)
        }
    }

    /**
     * Its cohortStates stream feeds every TriggersProviderImpl answer; the tests publish states
     * into it with onNext.
     */
    internal val queryEngine = QueryEngine()

    /**
     * Created once per Welredor, so every provider call shares the same tracker, activity tracker
     * and queue.
     */
    private val syntax = object : TriggersProviderSyntax {
        override val metricTracker = MetricTracker()
        // Per the tests, this repository keeps its values in the shared preferences named
        // welredor-<organisationId>.
        override val activityTracker = ActivityTracker(RepositoryImpl(organisationId, context, Moshi.Builder().build()))
        override val functionQueue = FunctionQueue()
    }

    /**
     * The same tracker the syntax records calls into, so the tests can read the per-function
     * counts.
     */
    internal val metricTracker get() = syntax.metricTracker

    val networkConnectivityProvider: NetworkConnectivityProvider = NetworkConnectivityProviderImpl(
        context,
        errorReporter,
        CoroutineScope(Dispatchers.Default),
        lazyOf(createdAt),
        System::currentTimeMillis
    )

    init {
        // Kotlin runs property initialisers and init blocks in declaration order, so queryEngine
        // and errorReporter are already set here. Until start runs, queued functions only wait.
        syntax.functionQueue.start(RunningDependencies(TriggersProviderImpl(queryEngine.cohortStates, errorReporter)))
    }

    /**
     * Per WelredorTest, calls through this provider are counted in metricTracker and store the
     * last activity time.
     */
    fun triggersProvider(): TriggersProvider = syntax.triggersProvider()
}
