/*
 * Wraps an optional state node, with Null standing for an absent state, and serializes it through
 * a custom serializer. Companion factories and constructors build nodes from primitive commands
 * and payloads, including single-value tuples and string-keyed maps of nested states. The
 * accessors cast the node's payload to a specific group kind and return null when the payload kind
 * or group class does not match. Transforms map over the wrapped node and return a new state,
 * leaving the receiver unchanged.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = CRDTStateSerializer::class)
data class CRDTState(
    val state: ExtendedAlgebra<StateNode>
) {
    companion object {
        val Null: CRDTState = CRDTState(ExtendedAlgebra.Null)

        /**
         * For example, SingletonTupleState(op, 5) builds a node with commands [op] and payload
         * Tuple([Value(NInt(5))]).
         */
        fun SingletonTupleState(operation: PrimitiveOperation, value: Long) =
            CRDTState(
                PrimitiveCommands(listOf(operation)),
                StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NInt(value))))
            )

        fun SingletonTupleStateWithDouble(operation: PrimitiveOperation, value: Double) =
            CRDTState(
                PrimitiveCommands(listOf(operation)),
                StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NFloat(value))))
            )
    }

    constructor(node: StateNode) : this(
        ExtendedAlgebra.Value(node)
    )

    /**
     * Private, so outside code can combine commands with a payload only through the companion
     * factories.
     */
    private constructor(
        list: PrimitiveCommands,
        payload: StatePayload,
    ) : this(
        StateNode(list, payload)
    )

    /**
     * A payload on its own gets null commands.
     */
    constructor(payload: StatePayload) : this(
        StateNode(null, payload)
    )

    constructor(stringMap: Map<String, CRDTState>) : this(
        StatePayload.StringGroup(stringMap)
    )

    fun isNull(): Boolean = state is ExtendedAlgebra.Null

    /**
     * When state.value() returns null, the result is false, so this reports only non-null empty
     * nodes.
     */
    fun isEmpty(): Boolean = state.value()?.isEmpty() ?: false

    fun isNullOrEmpty(): Boolean = isNull() || isEmpty()

    fun clean(): CRDTState = CRDTState(state.map { it.clean() })

    /**
     * The casts check only the group class, because K is erased at runtime, so a mismatched K is
     * not caught here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <K> asUnboundedGroup(): CRDTGroup.Unbounded<K>? =
        state.value()?.payload.let { payload ->
            when (payload) {
                is StatePayload.StringGroup -> payload.value as? CRDTGroup.Unbounded<K>
                is StatePayload.NumberGroup -> payload.value as? CRDTGroup.Unbounded<K>
                else -> null
            }
        }

    @Suppress("UNCHECKED_CAST")
    fun <K : Comparable<K>> asCountLimitedGroup(): CRDTGroup.CountLimit<K>? =
        state.value()?.payload.let { payload ->
            when (payload) {
                is StatePayload.StateGroupPayload -> payload.value as? CRDTGroup.CountLimit<K>
                else -> null
            }
        }

    @Suppress("UNCHECKED_CAST")
    fun <K : Comparable<K>> asUniqueLimitedGroup(): CRDTGroup.UniqueLimit<K>? =
        state.value()?.payload.let { payload ->
            when (payload) {
                is StatePayload.StateGroupPayload -> payload.value as? CRDTGroup.UniqueLimit<K>
                else -> null
            }
        }

    @Suppress("UNCHECKED_CAST")
    fun <K : Comparable<K>> asWindowedGroup(): CRDTGroup.Windowed<K>? =
        state.value()?.payload.let { payload ->
            when (payload) {
                is StatePayload.StateGroupPayload -> payload.value as? CRDTGroup.Windowed<K>
                else -> null
            }
        }

    /**
     * Equivalent to withPrimitiveCommands(null), which clears the commands on the wrapped node.
     */
    fun dropPrimitiveCommands(): CRDTState = withPrimitiveCommands(null)

    fun withPrimitiveCommands(cmds: PrimitiveCommands?): CRDTState =
        CRDTState(state.map { it.withPrimitiveCommands(cmds) })
}
