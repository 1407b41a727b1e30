/*
 * What a StateNode carries: a tuple of optional numbers, or a group of nested states keyed by
 * strings or by longs. isEmpty is true for an empty tuple or an empty group map. clean rebuilds a
 * group with each nested state cleaned, while a tuple has nothing nested and is returned as it is.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

@Serializable
sealed class StatePayload {
    abstract fun isEmpty(): Boolean

    abstract fun clean(): StatePayload

    @Serializable
    data class Tuple(val values: List<ExtendedAlgebra<Num>>) : StatePayload() {
        override fun isEmpty() = values.isEmpty()

        override fun clean() = this
    }

    @Serializable
    sealed class StateGroupPayload : StatePayload() {
        abstract val value: CRDTGroup<*>

        override fun isEmpty() = value.map.isEmpty()
    }

    @Serializable
    data class StringGroup(override val value: CRDTGroup<String>) : StateGroupPayload() {
        /**
         * Wraps a plain map in an Unbounded group.
         */
        constructor(map: Map<String, CRDTState>) : this(CRDTGroup.Unbounded(map))

        override fun clean() = StringGroup(value.mapStates { it.clean() })
    }

    @Serializable
    data class NumberGroup(override val value: CRDTGroup<Long>) : StateGroupPayload() {
        override fun clean() = NumberGroup(value.mapStates { it.clean() })
    }
}
