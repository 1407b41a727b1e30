/*
 * Models an optional value as Null or Value, with value() and map to read and transform it. Its
 * serializer writes it through the nullable form of the inner serializer. Since Null and JSON null
 * are the same on the wire, the serializer requires T : Any so that a Value never holds null.
 */
package com.welredor.queryengine.state

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A value that may be absent: Null, or a present Value. */
@Serializable(with = ExtendedAlgebraSerializer::class)
sealed class ExtendedAlgebra<out T> {
    object Null : ExtendedAlgebra<Nothing>()

    data class Value<out T>(val value: T) : ExtendedAlgebra<T>()

    /**
     * Null gives null.
     */
    fun value(): T? = (this as? Value)?.value

    /**
     * Null stays Null without calling transform.
     */
    fun <R> map(transform: (T) -> R): ExtendedAlgebra<R> = when (this) {
        is Value -> Value(transform(value))
        Null -> Null
    }
}

/** Writes Null as JSON null and a Value as its value. */
class ExtendedAlgebraSerializer<T : Any>(valueSerializer: KSerializer<T>) : KSerializer<ExtendedAlgebra<T>> {
    private val nullable = valueSerializer.nullable

    /**
     * The nullable value's descriptor, so the JSON shape is either the bare value or null.
     */
    override val descriptor = nullable.descriptor

    override fun serialize(encoder: Encoder, value: ExtendedAlgebra<T>) =
        encoder.encodeSerializableValue(nullable, value.value())

    /**
     * JSON null reads back as Null, and any other value is wrapped; for example, 5 reads as
     * Value(5).
     */
    override fun deserialize(decoder: Decoder): ExtendedAlgebra<T> =
        decoder.decodeSerializableValue(nullable)?.let { ExtendedAlgebra.Value(it) } ?: ExtendedAlgebra.Null
}
