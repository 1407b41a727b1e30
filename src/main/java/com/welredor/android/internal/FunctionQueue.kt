package com.welredor.android.internal

/** Holds functions until the library has started, then runs them; after the start it runs them at once. */
internal class FunctionQueue {
    private var dependencies: RunningDependencies? = null
    private val pending = mutableListOf<(RunningDependencies) -> Unit>()

    @Synchronized
    fun enqueue(function: (RunningDependencies) -> Unit) {
        val running = dependencies
        if (running == null) pending.add(function) else function(running)
    }

    @Synchronized
    fun start(running: RunningDependencies) {
        // dependencies is set before the loop. A pending function that enqueues another therefore
        // runs it at once instead of adding to pending mid-loop.
        dependencies = running
        pending.forEach { it(running) }
        pending.clear()
    }
}
