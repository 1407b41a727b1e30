/*
 * A serializable list of primitive operations, of which ADD is the only one.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

enum class PrimitiveOperation { ADD }

@Serializable
data class PrimitiveCommands(val operations: List<PrimitiveOperation>)
