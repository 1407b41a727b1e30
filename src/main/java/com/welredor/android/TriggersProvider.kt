/*
 * Declares the trigger queries a caller can subscribe to. Each takes a Method callback for its
 * results and returns a TriggerAction that stops them when closed. The Int-based and map variants
 * are deprecated in favour of the cohort-id ones.
 */
package com.welredor.android

import com.welredor.android.internal.Method

interface TriggersProvider {
    fun cohorts(callback: Method<List<String>>): TriggerAction

    @Deprecated("Replace with cohorts.")
    fun querySegments(callback: Method<List<Int>>): TriggerAction

    @Deprecated("Replace with cohortActivations.")
    fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction

    fun cohortActivations(activationType: String, callback: Method<List<String>>): TriggerAction

    fun triggerAction(cohortId: String, callback: Method<Boolean>): TriggerAction

    @Deprecated("Only callbacks with a Boolean result are called.")
    fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction

    @Deprecated("Callbacks are no longer called.")
    fun triggerActionMap(queryId: Int, callback: Method<MutableMap<String, Any>>): TriggerAction
}
