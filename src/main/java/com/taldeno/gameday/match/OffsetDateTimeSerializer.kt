/*
 * Lets kotlinx.serialization read and write OffsetDateTime as a single string primitive. serialize
 * writes the toString output and deserialize parses it back, so the offset travels with the value.
 * A string that OffsetDateTime.parse rejects makes decoding throw.
 */
package com.taldeno.gameday.match

import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** java.time has no kotlinx support; serialized as the ISO offset string
 *  through toString()/parse(). */
object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {
    override val descriptor = PrimitiveSerialDescriptor("OffsetDateTime", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: OffsetDateTime) =
        encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): OffsetDateTime =
        OffsetDateTime.parse(decoder.decodeString())
}
