/*
 * Builds the public TriggersProvider from an interface that mixes in metric tracking, a function
 * queue and activity tracking. Every method of the returned object follows the same path. The call
 * runs inside trackApiCall under its own ApiFunction constant. Inside that, a WrappedTriggerAction
 * is built whose block forwards the same arguments to triggersProviderImpl on the
 * RunningDependencies it receives. The TriggerAction handed back comes from that wrapper, so when
 * the real implementation runs is decided by WrappedTriggerAction, not here.
 */
package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.TriggersProvider
import com.welredor.android.metrics.ApiFunction

internal interface TriggersProviderSyntax : MetricTrackerSyntax, FunctionQueueSyntax, ActivityTrackerSyntax {
    /**
     * Each call creates a new anonymous provider, but every instance shares the implementer's
     * metricTracker, activityTracker and functionQueue through wrapTriggerAction.
     */
    fun triggersProvider(): TriggersProvider =
        object : TriggersProvider {
            override fun cohorts(callback: Method<List<String>>): TriggerAction {
                return ApiFunction.COHORTS.trackApiCall {
                    wrapTriggerAction {
                        // The lambda parameter is the RunningDependencies given to the block; only
                        // its triggersProviderImpl is used, and the callback is passed through
                        // unchanged.
                        it.triggersProviderImpl.cohorts(callback)
                    }
                }
            }

            @Suppress("OverridingDeprecatedMember")
            @Deprecated(
                message = "Deprecated, replace with the cohorts function to get support for all cohort types.",
                replaceWith = ReplaceWith("cohorts(callback: Method<List<String>>)"),
                level = DeprecationLevel.WARNING
            )
            // The deprecated members still forward to the matching implementation method, so old
            // callers keep working; the annotations only add warnings at compile time.
            override fun querySegments(callback: Method<List<Int>>): TriggerAction {
                return ApiFunction.QUERY_SEGMENTS.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.querySegments(callback)
                    }
                }
            }

            @Suppress("OverridingDeprecatedMember")
            @Deprecated(
                message = "Deprecated, replace with the cohortsActivations function to get support for all cohort types.",
                replaceWith = ReplaceWith(
                    "cohortActivations(" +
                            "activationType: String, callback: Method<List<String>>" +
                            ")"
                ),
                level = DeprecationLevel.WARNING
            )
            override fun queryReactions(reaction: String, callback: Method<List<Int>>): TriggerAction {
                return ApiFunction.QUERY_REACTIONS.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.queryReactions(reaction, callback)
                    }
                }
            }

            override fun cohortActivations(
                activationType: String,
                callback: Method<List<String>>
            ): TriggerAction {
                return ApiFunction.COHORT_ACTIVATIONS.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.cohortActivations(activationType, callback)
                    }
                }
            }

            override fun triggerAction(
                cohortId: String,
                callback: Method<Boolean>
            ): TriggerAction {
                // This overload and the deprecated Int overload below both report TRIGGER_ACTION,
                // so their ApiFunction tag cannot tell them apart.
                return ApiFunction.TRIGGER_ACTION.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.triggerAction(cohortId, callback)
                    }
                }
            }

            @Suppress("OverridingDeprecatedMember")
            @Deprecated(
                message = "Non-boolean results are no longer supported, only callbacks with boolean result types will be called",
                replaceWith = ReplaceWith("triggerAction(cohortId: String, callback: Method<Boolean>)")
            )
            // The callback is forwarded together with its type parameter and the Int queryId, and
            // this layer makes no check on T.
            override fun <T> triggerAction(queryId: Int, callback: Method<T>): TriggerAction {
                return ApiFunction.TRIGGER_ACTION.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.triggerAction(queryId, callback)
                    }
                }
            }

            @Suppress("OverridingDeprecatedMember", "RemoveRedundantQualifierName")
            @Deprecated(
                message = "Non-boolean query results are no longer supported, trigger callbacks will no longer be called",
                replaceWith = ReplaceWith("triggerAction(cohortId: String, callback: Method<Boolean>)")
            )
            override fun triggerActionMap(
                queryId: Int,
                callback: Method<MutableMap<String, Any>>
            ): TriggerAction {
                // This map variant has its own TRIGGER_ACTION_MAP tag, unlike the two
                // triggerAction overloads.
                return ApiFunction.TRIGGER_ACTION_MAP.trackApiCall {
                    wrapTriggerAction {
                        it.triggersProviderImpl.triggerActionMap(queryId, callback)
                    }
                }
            }
        }

    /**
     * Passes the three shared trackers and the block to WrappedTriggerAction without running the
     * block, so the wrapper supplies RunningDependencies later.
     */
    private fun wrapTriggerAction(block: (RunningDependencies) -> TriggerAction): TriggerAction = WrappedTriggerAction(metricTracker, activityTracker, functionQueue, block)
}
