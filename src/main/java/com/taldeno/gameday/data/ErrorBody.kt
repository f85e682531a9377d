package com.taldeno.gameday.data

import com.taldeno.gameday.diag.LogScrub
import com.taldeno.gameday.diag.Secrets

/**
 * Recognizes an error page or error message arriving where media was expected, so it can be reported as an error before the decoder sees the bytes.
 */
object ErrorBody {

    data class Answer(val said: String?)

    /**
     * Bytes examined at the start of a body; a judgment rests only on this prefix.
     */
    const val PREFIX = 1024

    const val MAX_SAID = 80

    // XML roots of media documents that are content, not errors.
    private val MARKUP_MEDIA = Regex(
        "(?i)^(<\\?xml[^>]*>\\s*)?(<!--.*?-->\\s*)*<(tt|tt:tt|mpd|sami)[\\s>]",
        RegexOption.DOT_MATCHES_ALL,
    )

    private val PAGE = Regex("(?i)<(!doctype html|html|head|body|title|h1)[\\s>]")

    private val JSON_KEYS = listOf(
        "error", "message", "msg", "error_message", "detail", "reason", "description",
    )

    // subtitle and caption files.
    private val SUBTITLE_TYPES = listOf("vtt", "subrip", "srt", "ttml", "ssa", "x-ass")

    fun worthALook(contentType: String?, position: Long): Boolean {
        // Only a read from the start of the resource can show an error page; a ranged read lands
        // mid-body.
        if (position != 0L) return false
        val t = contentType?.lowercase().orEmpty()
        // Subtitle bodies are plain text by design and would be mistaken for error messages.
        return SUBTITLE_TYPES.none { it in t }
    }

    // reads up to max bytes, stopping early at end of input (second value true) or at the first chunk holding a binary byte.
    inline fun readStart(buf: ByteArray, max: Int = PREFIX, read: (ByteArray, Int, Int) -> Int): Pair<Int, Boolean> {
        var got = 0
        while (got < max) {
            val n = read(buf, got, max - got)
            // A negative count is end of input, so got holds the whole body.
            if (n < 0) return got to true
            val from = got
            got += n
            // a binary byte means media, not text; earlier bytes were already checked, so only [from, got) is scanned.
            if ((from until got).any { binary(buf[it]) }) return got to false
        }
        return got to false
    }

    fun judge(
        contentType: String?,
        buf: ByteArray,
        n: Int,
        complete: Boolean,
        secrets: Secrets = LogScrub.secrets,
    ): Answer? {
        // A UTF-8 byte order mark and leading whitespace are skipped, so the first character
        // decides the kind of body.
        var i = if (n >= 3 && buf[0] == 0xEF.toByte() && buf[1] == 0xBB.toByte() && buf[2] == 0xBF.toByte()) 3 else 0
        while (i < n && (buf[i] == ' '.code.toByte() || buf[i] == '\t'.code.toByte() || buf[i] == '\n'.code.toByte() || buf[i] == '\r'.code.toByte())) i++
        if (i >= n) return null
        // a binary byte anywhere means media, even behind text that decodes clean.
        for (j in i until n) if (binary(buf[j])) return null
        val text = String(buf, i, n - i, Charsets.UTF_8)
        // playlists and subtitle formats with their own magic are content, whatever type is declared.
        if (text.startsWith("#EXT") || text.startsWith("WEBVTT") || text.startsWith("[Script Info]")) return null
        // XML media documents (TTML, DASH manifests, SAMI) are content, not error pages.
        if (MARKUP_MEDIA.containsMatchIn(text)) return null
        return when (text[0]) {
            '<' -> {
                // markup: only a page root counts as an error page.
                if (!PAGE.containsMatchIn(text)) return null
                // Null said still means an error page was seen; only the readable words are
                // missing.
                Answer(pageWords(text)?.let { trim(it, secrets) }?.ifEmpty { null })
            }
            '[', '{' -> Answer(jsonWords(text)?.let { trim(it, secrets) }?.ifEmpty { null })
            else -> {
                // plain text counts only when the whole body was read, it isn't a caption cue and the type claims text.
                if (!complete) return null
                // "-->" marks a caption cue timing line, so such text is taken as content.
                if ("-->" in text || !textual(contentType)) return null
                Answer(trim(text, secrets).ifEmpty { null })
            }
        }
    }

    fun trim(words: String, secrets: Secrets = LogScrub.secrets): String {
        val clean = LogScrub.scrub(words.replace(Regex("\\s+"), " ").trim(), secrets)
        // The cut keeps MAX_SAID characters in all: 79 of text plus the ellipsis.
        return if (clean.length > MAX_SAID) clean.take(MAX_SAID - 1).trimEnd() + "…" else clean
    }

    private fun jsonWords(text: String): String? {
        for (key in JSON_KEYS) {
            // Keys are tried in list order, so "error" wins over "message" when both hold text.
            val match = Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", RegexOption.IGNORE_CASE).find(text) ?: continue
            val value = unescape(match.groupValues[1])
            if (value.isNotBlank()) return value
        }
        return null
    }

    // a rendered page's words: the title or first heading is what a person reads; scripts, styles and comments are dropped, the tags stripped, entities unescaped.
    private fun pageWords(text: String): String? {
        val title = (
            Regex("(?is)<title[^>]*>(.*?)(</title>|\$)").find(text)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                ?: Regex("(?is)<h1[^>]*>(.*?)(</h1>|\$)").find(text)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                ?: Regex("(?is)<(script|style)[^>]*>.*?(</\\1>|\$)").replace(
                    Regex("(?is)<!--.*?(-->|\$)").replace(text, " "), " ",
                )
            )
        // a partial buffer may end mid-tag, so an unterminated tag is stripped too.
        return entities(title.replace(Regex("<[^>]*>?"), " ")).takeIf { it.isNotBlank() }
    }

    private fun unescape(s: String) = s.replace(Regex("\\\\(u[0-9a-fA-F]{4}|.)")) {
        val c = it.groupValues[1]
        when {
            c.length == 5 -> c.substring(1).toInt(16).toChar().toString()
            c == "n" || c == "r" || c == "t" -> " "
            else -> c  // any other escaped character stands for itself
        }
    }

    /**
     * &amp; goes last so "&amp;lt;" yields "&lt;" rather than "<".
     */
    private fun entities(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&")

    // a missing type counts as text
    private fun textual(contentType: String?): Boolean {
        val t = contentType?.lowercase()?.trim().orEmpty()
        // An empty or absent type passes, since servers often send error text untyped.
        return t.isEmpty() || t.contains("text") || t.contains("json") || t.contains("html")
    }

    // control bytes other than tab, LF and CR, and DEL, don't occur in the text documents this class looks for.
    fun binary(b: Byte): Boolean {
        // Masked to 0..255 so bytes above 0x7F count as text, which lets UTF-8 pass.
        val c = b.toInt() and 0xFF
        return (c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D) || c == 0x7F
    }
}
