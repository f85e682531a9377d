package com.taldeno.gameday.tracks.own

import java.io.IOException

/**
 * Reads an uploaded subtitle file: from a name and its bytes to a decoded text with
 * parsed cues, or to a plain reason why it cannot be used.
 */
object OwnSubsUpload {

    /** Two megabytes; anything larger is refused as too big. */
    const val MAX_BYTES = 2 * 1024 * 1024

    val EXTENSIONS = listOf("srt", "vtt", "ass", "ssa", "sub")

    // The messages shown to the uploader when a file is refused.
    const val TOO_BIG = "That file is over 2 MB. Subtitle files are much smaller: is it the right one?"
    const val WRONG_TYPE = "That isn't a subtitle file. Pick a .srt, .vtt, .ass, .ssa or .sub file."
    const val NOT_TEXT = "That file isn't text. Subtitles made of pictures (.sub with an .idx) can't be used."
    const val EMPTY = "That file is empty."
    const val NO_CUES = "Couldn't find any subtitles in that file."

    /** One file, read or refused.
     *  @param code the HTTP status the refusal becomes: 415 for the wrong kind of file,
     *        400 for a right kind of file that reads to nothing, 413 for one too big. */
    sealed interface Result {
        data class Ok(
            val name: String,
            val text: String,
            val encoding: String,
            val parsed: SubFormats.Parsed,
            /** The language guessed from the name and cues, or null if none was found. */
            val lang: String?,
        ) : Result

        data class Refused(val code: Int, val why: String) : Result
    }

    /**
     * Reads an upload. The name is trimmed and cut to 200 characters; a missing or
     * blank name is refused as the wrong type.
     *
     * Checks run in this order: extension, empty, size, text decoding, then parsing.
     */
    @Throws(IOException::class)
    fun read(rawName: String?, bytes: ByteArray): Result {
        // Trimming comes before the blank check, so a name of only spaces counts as missing; the
        // 200-character cut comes after, so it can drop the extension of a very long name.
        val name = rawName?.trim()?.takeIf { it.isNotEmpty() }?.take(200)
        // Only the text after the last dot counts, in any case: "Ep1.SRT" passes, while "srt" with
        // no dot has no extension and is refused.
        if (name == null || name.substringAfterLast('.', "").lowercase() !in EXTENSIONS) {
            return Result.Refused(415, WRONG_TYPE)
        }
        // Emptiness is checked before size, so a zero-byte file gets its own message instead of a
        // decoding or parsing failure.
        if (bytes.isEmpty()) return Result.Refused(400, EMPTY)
        if (bytes.size > MAX_BYTES) return Result.Refused(413, TOO_BIG)

        // A file that will not decode as text is refused with 415, like a wrong extension, since
        // it is the wrong kind of file even when its name fits.
        val dec = SubDecode.decode(bytes) ?: return Result.Refused(415, NOT_TEXT)
        // Text that decodes but yields no cues is a right kind of file that reads to nothing, so
        // it gets 400.
        val parsed = SubFormats.parse(dec.text) ?: return Result.Refused(400, NO_CUES)
        return Result.Ok(
            name = name,
            text = dec.text,
            encoding = dec.encoding,
            parsed = parsed,
            // Guessed from the file name and the text of the cues.
            lang = SubFileLanguage.of(name, parsed.cues.map { it.text }),
        )
    }
}
