package com.welredor.android.internal

import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryKey

/**
 * Writes under LastActivityTimestamp. The value is milliseconds since the epoch, as a decimal
 * string.
 */
internal class ActivityTracker(private val repository: Repository) {
    /** Stores the current time as the user's last activity. */
    fun trackActivity() =
        repository.store(RepositoryKey.LastActivityTimestamp.key, System.currentTimeMillis().toString())
}
