/*
 * The API calls that MetricTracker counts, one constant per tracked function.
 */
package com.welredor.android.metrics

enum class ApiFunction {
    COHORTS,
    QUERY_SEGMENTS,
    QUERY_REACTIONS,
    COHORT_ACTIVATIONS,
    TRIGGER_ACTION,
    TRIGGER_ACTION_MAP
}
