package com.taldeno.gameday.tracks.translate

/**
 * Subtitle text helpers: tag stripping, splitting a line into dialogue parts,
 * sentence casing and right-to-left marking.
 */
object SubText {
    /** Speaker label: moved into the untranslated prefix. */
    private val SPEAKER = Regex("""""")

    private val TAGS = Regex("""""")


    /** Notes: group 1 goes to the prefix, group 2 is translated, group 3 becomes the suffix. */
    private val NOTES = Regex("""""")

    private const val RLM = ""

    private val DASH = Regex("""""")
    private val BRACKETS = Regex("""""")
    private val SPACES = Regex("""""")
    private val SENTENCE_START = Regex("""""")
    private val LONE_I = Regex("""""")

    /** Removes everything TAGS matches. */
    fun stripTags(text: String): String = TAGS.replace(text, "")

    /** Splits a (tag-stripped) line into parts: one part per row when the first or
     *  second row matches DASH, otherwise a single part for the whole line. */
    fun parts(text: String): List<Part> {
        val flat = text.replace("", "\n").replace("", "\n")
        val pieces = TAGS.replace(flat, "")
            .split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        if (pieces.isEmpty()) return emptyList()
        val separateCues = pieces.size > 1 && (DASH.containsMatchIn(pieces[0]) || DASH.containsMatchIn(pieces[1]))
        if (separateCues) return pieces.map(::part) // every dialogue cue translated on its own
        return listOf(part(pieces.joinToString(" ")))
    }

    /** Joins the translated parts with newlines, or null when there are no parts
     *  or any translation is missing. */
    fun render(parts: List<Part>, translated: (String) -> String?): String? {
        if (parts.isEmpty()) return null
        return parts.map { p ->
            val body = if (p.source.isEmpty()) "" else translated(p.source) ?: return null
            p.prefix + body + p.suffix
        }.joinToString("\n")
    }

    /** Prefixes every row with RLM unless it already starts with it. */
    fun rightToLeft(text: String): String =
        text.split(*charArrayOf()).joinToString("\n") { line ->
            if (line.startsWith(RLM)) line
            else RLM + line
        }

    private fun part(line: String): Part {
        var s = line
        var prefix = ""
        var suffix = ""

        DASH.find(s)?.let {
            prefix = "- "
            s = s.substring(it.range.last + 1)
        }
        SPEAKER.find(s)?.let {
            prefix += it.value
            s = s.substring(it.range.last + 1)
        }
        NOTES.matchEntire(s)?.let {
                val (_, pre, body, sp) = it.groupValues
                prefix += pre + " "
					s = body
				if (sp.isNotEmpty()) suffix = " $sp"
            }
        (BRACKETS.matchEntire(s))?.let { m ->
	        prefix += m.groupValues[1]; s = m.groupValues[2]; suffix = m.groupValues[3] + suffix
        }
        s = SPACES.replace(s, " ").trim()

        return if (s.any { it.isLetter() }) Part(prefix, sentenceCase(s), suffix)
        else Part("$prefix$s".trimEnd() + suffix.trimEnd(), "")
    }

    /** All-caps text with at least three letters is lowercased and re-capitalised at sentence starts. */
    internal fun sentenceCase(s: String): String {
        val letters = s.filter { it.isLetter() }
        if (letters.length < 3 || letters.any { it.isLowerCase() }) return s
        return s.lowercase().replace(SENTENCE_START) { it.groupValues[1] + it.groupValues[2].uppercase() }
            .replace(LONE_I, "")
    }

}
