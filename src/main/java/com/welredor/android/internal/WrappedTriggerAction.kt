package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.metrics.MetricTracker

/**
 * Tracks the activity and queues the block; closing closes the action the block made, and a block
 * that has not run yet by then never runs.
 */
internal class WrappedTriggerAction(
    metricTracker: MetricTracker,
    activityTracker: ActivityTracker,
    functionQueue: FunctionQueue,
    block: (RunningDependencies) -> TriggerAction
) : TriggerAction {
    private var action: TriggerAction? = null
    private var closed = false

    init {
        activityTracker.trackActivity()
        functionQueue.enqueue { running ->
            synchronized(this) {
                if (!closed) action = block(running)
            }
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        // Null when the block has not run yet. With closed set, it never will.
        action?.close()
    }
}
