package com.welredor.queryengine.state

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a state as its node, or null for the Null state. */
object CRDTStateSerializer : KSerializer<CRDTState> {
    private val node = ExtendedAlgebraSerializer(StateNode.serializer())

    /**
     * Shares the node's descriptor, so the JSON shape is a nullable node.
     */
    override val descriptor get() = node.descriptor

    /**
     * The node is written with its commands. Stripping them is up to clean.
     */
    override fun serialize(encoder: Encoder, value: CRDTState) = encoder.encodeSerializableValue(node, value.state)

    /**
     * A JSON null reads back as the Null state.
     */
    override fun deserialize(decoder: Decoder) = CRDTState(decoder.decodeSerializableValue(node))
}
