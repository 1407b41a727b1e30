package com.welredor.android.metrics

import java.util.concurrent.ConcurrentHashMap

/** Counts, in memory, the calls of each API function. */
internal class MetricTracker {
    val calls = ConcurrentHashMap<ApiFunction, Int>()

    fun track(function: ApiFunction) {
        // merge adds atomically, so concurrent calls lose no count. The first call stores 1.
        calls.merge(function, 1, Int::plus)
    }
}
