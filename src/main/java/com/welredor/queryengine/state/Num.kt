/*
 * A serializable number that is either a Long or a Double.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

@Serializable
sealed class Num {
    @Serializable
    data class NInt(val value: Long) : Num()

    @Serializable
    data class NFloat(val value: Double) : Num()
}
