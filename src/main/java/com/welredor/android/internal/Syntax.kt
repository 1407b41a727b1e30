/*
 * Interfaces that expose the metric tracker, the function queue and the activity tracker.
 * MetricTrackerSyntax also lets an ApiFunction record its call before running a block.
 */
package com.welredor.android.internal

import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker

internal interface MetricTrackerSyntax {
    val metricTracker: MetricTracker

    /** Records the call of this function, then runs the block. */
    fun <T> ApiFunction.trackApiCall(block: () -> T): T {
        // The call is counted before block runs, so it stays counted even if block throws.
        metricTracker.track(this)
        return block()
    }
}

internal interface FunctionQueueSyntax {
    val functionQueue: FunctionQueue
}

internal interface ActivityTrackerSyntax {
    val activityTracker: ActivityTracker
}
