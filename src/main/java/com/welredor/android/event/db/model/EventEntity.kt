package com.welredor.android.event.db.model

import java.util.Date

/**
 * One tracked event. The database assigns [id] when the event is stored (0 until then), and
 * [welredorId] is null until the event is published.
 */
data class EventEntity(
    val id: Long = 0,
    val userId: String,
    val name: String,
    val time: Date,
    val welredorId: String? = null,
    val processed: Boolean = false
)
