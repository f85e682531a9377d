/*
 * Decodes subtitle bytes into text in a fixed order and reports which charset produced it. A
 * byte-order mark picks its charset outright. Otherwise any NUL byte rejects the input, strict
 * UTF-8 is tried next, and windows-1252 takes whatever is left.
 */
package com.taldeno.gameday.tracks.own

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Turns the bytes of a subtitle file into text: a byte-order mark wins, then strict UTF-8,
 * then the Windows Western codepage most old .srt files were saved in.
 */
object SubDecode {

    class Decoded(val text: String, val encoding: String)

    /** Null when the bytes are not text, such as the picture half of an .idx/.sub pair. */
    fun decode(bytes: ByteArray): Decoded? {
        /**
         * The mark's length is kept so decoding starts after it, and the text never begins with
         * U+FEFF.
         */
        val bom = when {
            bytes.startsWith(0xEF, 0xBB, 0xBF) -> Charsets.UTF_8 to 3
            bytes.startsWith(0xFF, 0xFE) -> Charsets.UTF_16LE to 2
            bytes.startsWith(0xFE, 0xFF) -> Charsets.UTF_16BE to 2
            else -> null
        }
        /**
         * This branch runs before the NUL scan because UTF-16 text made of plain Latin letters has
         * a zero in every other byte.
         */
        if (bom != null) {
            val text = strict(bytes, bom.second, bom.first) ?: return null
            return if ('\u0000' in text) null else Decoded(text, bom.first.name())
        }
        // UTF-16 without a mark, or binary, shows as NUL bytes.
        if (bytes.any { it == 0.toByte() }) return null
        /**
         * Strict UTF-8 goes first because windows-1252 maps nearly any byte. Empty input succeeds
         * here as an empty UTF-8 result.
         */
        strict(bytes, 0, Charsets.UTF_8)?.let { return Decoded(it, Charsets.UTF_8.name()) }
        val legacy = Charset.forName("windows-1252")
        return Decoded(String(bytes, legacy), legacy.name())
    }

    private fun ByteArray.startsWith(vararg b: Int): Boolean =
        size >= b.size && b.indices.all { this[it] == b[it].toByte() }

    /**
     * REPORT makes a bad sequence throw instead of becoming a replacement character, and that
     * throw is what lets the caller fall through to the next charset.
     */
    private fun strict(bytes: ByteArray, from: Int, cs: Charset): String? = try {
        cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, from, bytes.size - from)).toString()
    } catch (e: CharacterCodingException) {
        null
    }
}
