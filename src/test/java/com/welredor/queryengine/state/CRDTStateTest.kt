/*
 * Checks CRDTState through its public calls: building states from singletons, string maps and
 * groups, stripping primitive commands, telling Null from empty, reading group payloads by kind,
 * and surviving JSON round trips. The fixtures five and nested are shared across tests, and group
 * wraps a Long-keyed CRDTGroup in a NumberGroup payload.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class CRDTStateTest {
    private val add = PrimitiveCommands(listOf(PrimitiveOperation.ADD))
    private val five = CRDTState.SingletonTupleState(PrimitiveOperation.ADD, 5)
    private val nested = CRDTState(StateNode(add, StatePayload.StringGroup(mapOf("a" to five))))

    private fun group(group: CRDTGroup<Long>) = CRDTState(StatePayload.NumberGroup(group))

    @Test
    fun buildsCleansAndSerializesStates() {
        // The singleton carries the one-element command list ADD and wraps 5 as a one-element
        // tuple holding NInt 5.
        assertEquals(StateNode(add, StatePayload.Tuple(listOf(ExtendedAlgebra.Value(Num.NInt(5))))), five.state.value())
        // clean strips commands at every level, so child a loses its ADD list as well.
        assertEquals(CRDTState(mapOf("a" to five.dropPrimitiveCommands())), nested.clean())
        // Unlike clean, dropping commands touches only the top node, so child a keeps its ADD
        // list.
        assertEquals(CRDTState(mapOf("a" to five)), nested.dropPrimitiveCommands())
        assertEquals(CRDTState.Null, CRDTState.Null.clean())
        assertEquals(CRDTState.Null, CRDTState.Null.withPrimitiveCommands(add))
    }

    @Test
    fun tellsNullFromEmpty() {
        val empty = CRDTState(mapOf())
        // Null counts as null but not empty, while an empty map is empty but not null; both
        // satisfy isNullOrEmpty.
        assertEquals(listOf(true, false, true), listOf(CRDTState.Null.isNull(), CRDTState.Null.isEmpty(), CRDTState.Null.isNullOrEmpty()))
        assertEquals(listOf(false, true, true), listOf(empty.isNull(), empty.isEmpty(), empty.isNullOrEmpty()))
        assertEquals(false, five.isNullOrEmpty())
    }

    @Test
    fun readsEachGroupKindOnlyAsItself() {
        val groups = listOf(CRDTGroup.Unbounded(mapOf(1L to five)), CRDTGroup.CountLimit(mapOf(1L to five), 3),
            CRDTGroup.UniqueLimit(mapOf(1L to five), 3), CRDTGroup.Windowed(mapOf(1L to five), 10L))
        val views = listOf<(CRDTState) -> Any?>({ it.asUnboundedGroup<Long>() }, { it.asCountLimitedGroup<Long>() },
            { it.asUniqueLimitedGroup<Long>() }, { it.asWindowedGroup<Long>() })
        // For group i, only view i yields the group and the other three views return null.
        groups.forEachIndexed { i, g ->
            assertEquals(groups.indices.map { if (it == i) g else null }, views.map { view -> view(group(g)) })
        }
        // A non-group state and Null give null from all four views.
        listOf(five, CRDTState.Null).forEach { state -> assertEquals(List(4) { null }, views.map { it(state) }) }
    }

    @Test
    fun survivesAJsonRoundTrip() {
        val state = CRDTState(mapOf(
            "n" to nested, "null" to CRDTState.Null,
            "w" to group(CRDTGroup.Windowed(mapOf(2L to CRDTState.SingletonTupleStateWithDouble(PrimitiveOperation.ADD, 1.5)), 5L)),
            "t" to CRDTState(StatePayload.Tuple(listOf(ExtendedAlgebra.Null, ExtendedAlgebra.Value(Num.NInt(3)))))
        ))
        // The state mixes a nested map, a Null entry, a Double singleton inside a windowed group
        // and a tuple with a Null element, so each of these payload kinds must survive encoding.
        assertEquals(state, Json.decodeFromString<CRDTState>(Json.encodeToString(state)))
        assertEquals(CRDTState.Null, Json.decodeFromString<CRDTState>(Json.encodeToString(CRDTState.Null)))
    }
}
