package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable

/**
 * Answers from the user's cohort states (cohort id to the activation types it is active for),
 * calling back with each answer that differs from the last.
 */
internal class TriggersProviderImpl(
    private val cohortStates: Observable<Map<String, List<String>>>,
    private val errorReporter: ErrorReporter
) {
    /**
     * Cohort ids, in the map's order.
     */
    fun cohorts(callback: Method<List<String>>) = subscribe(callback) { it.keys.toList() }

    /**
     * Only numeric ids are kept: "101" gives 101, and "abc" is dropped.
     */
    fun querySegments(callback: Method<List<Int>>) = subscribe(callback) { it.keys.mapNotNull(String::toIntOrNull) }

    /**
     * For example, {101: [dfp], 7: []} gives [101] for "dfp".
     */
    fun cohortActivations(activationType: String, callback: Method<List<String>>) =
        subscribe(callback) { states -> states.filterValues { activationType in it }.keys.toList() }

    fun queryReactions(reaction: String, callback: Method<List<Int>>) =
        subscribe(callback) { states -> states.filterValues { reaction in it }.keys.mapNotNull(String::toIntOrNull) }

    /**
     * True while the id is a key, even if its activation list is empty.
     */
    fun triggerAction(cohortId: String, callback: Method<Boolean>) = subscribe(callback) { cohortId in it }

    /**
     * A callback of another result type fails its cast before its body runs: that failure is
     * dropped, so only Boolean callbacks are called.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> triggerAction(queryId: Int, callback: Method<T>) = subscribe({ result: Boolean ->
        try {
            (callback as Method<Boolean>).invoke(result)
        } catch (e: ClassCastException) {
        }
    }) { "$queryId" in it }

    /**
     * Never subscribes: the callback is never called, and close does nothing.
     */
    fun triggerActionMap(queryId: Int, callback: Method<MutableMap<String, Any>>): TriggerAction =
        object : TriggerAction {
            override fun close() {}
        }

    private fun <T> subscribe(callback: Method<T>, answer: (Map<String, List<String>>) -> T): TriggerAction {
        // Answers are compared with equals. The same ids in another order count as a change and
        // are delivered.
        val subscription = cohortStates.map(answer).distinctUntilChanged().subscribe {
            // A throwing callback is reported, and the subscription carries on. Uncaught, the
            // error would end it and reach RxJava's global error handler.
            try {
                callback.invoke(it)
            } catch (e: Exception) {
                errorReporter.report("Error in trigger callback", e)
            }
        }
        return object : TriggerAction {
            override fun close() = subscription.dispose()
        }
    }
}
