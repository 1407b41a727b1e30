/*
 * A sealed, serializable group of CRDTState values keyed by K. Each variant carries the map plus
 * its own bound: nothing, a limit count or a window key. mapStates rebuilds the same variant with
 * every state transformed, keeping the keys and the bound, which is how StatePayload.clean reaches
 * the states nested in groups.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.Serializable

/** Keyed states: unbounded, limited to a count or to unique keys, or within a window of keys. */
@Serializable
sealed class CRDTGroup<K> {
    abstract val map: Map<K, CRDTState>

    /**
     * Keys and the variant's bound are unchanged, and an empty map stays empty.
     */
    abstract fun mapStates(transform: (CRDTState) -> CRDTState): CRDTGroup<K>

    @Serializable
    data class Unbounded<K>(override val map: Map<K, CRDTState>) : CRDTGroup<K>() {
        // Built with the constructor rather than copy, which gives the same result since map is
        // Unbounded's only field.
        override fun mapStates(transform: (CRDTState) -> CRDTState) = Unbounded(map.mapValues { transform(it.value) })
    }

    @Serializable
    data class CountLimit<K : Comparable<K>>(override val map: Map<K, CRDTState>, val limit: Int) : CRDTGroup<K>() {
        override fun mapStates(transform: (CRDTState) -> CRDTState) = copy(map = map.mapValues { transform(it.value) })
    }

    @Serializable
    data class UniqueLimit<K : Comparable<K>>(override val map: Map<K, CRDTState>, val limit: Int) : CRDTGroup<K>() {
        override fun mapStates(transform: (CRDTState) -> CRDTState) = copy(map = map.mapValues { transform(it.value) })
    }

    @Serializable
    data class Windowed<K : Comparable<K>>(override val map: Map<K, CRDTState>, val window: K) : CRDTGroup<K>() {
        override fun mapStates(transform: (CRDTState) -> CRDTState) = copy(map = map.mapValues { transform(it.value) })
    }
}
