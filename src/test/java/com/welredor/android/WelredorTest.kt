/*
 * Checks Welredor's trigger provider end to end by pushing cohort states into the query engine and
 * collecting callback results in lists. results subscribes a list-appending Method and returns the
 * list with its TriggerAction. states publishes a map from cohort id to activation types.
 * Callbacks run synchronously on publish, so the assertions follow directly without waiting.
 */
package com.welredor.android

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.welredor.android.internal.Method
import com.welredor.android.metrics.ApiFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelredorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val welredor = Welredor(context, "org")
    private val provider = welredor.triggersProvider()

    private fun <T> results(call: (Method<T>) -> TriggerAction): Pair<List<T>, TriggerAction> {
        val results = mutableListOf<T>()
        return results to call(Method { results += it })
    }

    /**
     * Each call replaces the whole state map, so cohorts missing from it count as gone.
     */
    private fun states(vararg states: Pair<String, List<String>>) = welredor.queryEngine.cohortStates.onNext(mapOf(*states))

    @Test
    @Suppress("DEPRECATION")
    fun answersFromTheCohortStates() {
        // Published before subscribing, so every query's first result comes from these states.
        states("101" to listOf("dfp"), "abc" to listOf())
        val (cohorts) = results(provider::cohorts)
        // Only numeric ids survive, so abc is dropped and the first result is [101].
        val (segments) = results(provider::querySegments)
        val (activations) = results<List<String>> { provider.cohortActivations("dfp", it) }
        // Filters like cohortActivations, then keeps numeric ids only.
        val (reactions) = results<List<Int>> { provider.queryReactions("dfp", it) }
        val (inAbc) = results<Boolean> { provider.triggerAction("abc", it) }

        // abc drops out and 7 joins, so each list gains a second result and inAbc turns false. An
        // unchanged answer would not be repeated, because of distinctUntilChanged.
        states("101" to listOf("dfp"), "7" to listOf("dfp"))
        assertEquals(listOf(listOf("101", "abc"), listOf("101", "7")), cohorts)
        assertEquals(listOf(listOf(101), listOf(101, 7)), segments)
        assertEquals(listOf(listOf("101"), listOf("101", "7")), activations)
        assertEquals(listOf(listOf(101), listOf(101, 7)), reactions)
        assertEquals(listOf(true, false), inAbc)
        // Every function except TRIGGER_ACTION_MAP, the last constant, is counted exactly once
        // here.
        assertEquals(ApiFunction.values().dropLast(1).associateWith { 1 }, welredor.metricTracker.calls)
        // Subscribing stores lastActivityTimestamp in the organisation's shared preferences,
        // welredor-org.
        assertNotNull(context.getSharedPreferences("welredor-org", Context.MODE_PRIVATE).getString("lastActivityTimestamp", null))
    }

    @Test
    fun closeStopsCallbacks() {
        // A fresh Welredor starts with an empty state map, so the first result is an empty list;
        // after close, the later push adds nothing.
        val (cohorts, action) = results(provider::cohorts)
        action.close()
        states("1" to listOf())
        assertEquals(listOf(listOf<String>()), cohorts)
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedTriggersCallOnlyBooleanCallbacks() {
        // Query id 5 is matched as the cohort id "5": false before any states arrive, true after.
        val (booleans) = results<Boolean> { provider.triggerAction(5, it) }
        val strings = mutableListOf<String>()
        // Its invoke takes a String, so calling it with a Boolean fails the cast and the result is
        // dropped.
        provider.triggerAction(5, object : Method<String> {
            override fun invoke(result: String) {
                strings += result
            }
        })
        // triggerActionMap never calls back.
        val (maps) = results<MutableMap<String, Any>> { provider.triggerActionMap(5, it) }
        states("5" to listOf())
        assertEquals(listOf(false, true), booleans)
        assertEquals(listOf<String>(), strings)
        assertEquals(listOf<Map<String, Any>>(), maps)
    }
}
