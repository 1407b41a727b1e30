package com.welredor.android.internal

/** A callback given each new result. */
fun interface Method<T> {
    /**
     * For triggers, this is called on the thread that emits the cohort states.
     */
    fun invoke(result: T)
}
