package com.taldeno.gameday.naming

// One way of recognising a country in a channel name.
enum class CountryRule {
    PIPE_PREFIX,
    COLON_PREFIX,
    DASH_PREFIX,
    BRACKET_PREFIX,
    PAREN_SUFFIX,
    LEADING_WORD,
    FLAG;

    /**
     * start and end index into the same text that was searched, and strip removes the range from
     * start up to end.
     */
    class Hit(val code: String, val start: Int, val end: Int) {
        // The name with this country removed.
        fun strip(text: String): String = (text.substring(0, start) + text.substring(end)).trim()
    }

    // Whether the rule relies on a separator rather than a bare word or a flag.
    val explicit: Boolean get() = this != LEADING_WORD && this != FLAG

    fun find(text: String): Hit? = when (this) {
        PIPE_PREFIX  -> prefix(text, text.indexOf('|'), 1)
        // A double colon "X:: ..." is not a country separator.
        COLON_PREFIX -> {
            val at = text.indexOf(':')
            // With no colon, at is -1, so getOrNull(0) is checked and prefix then rejects the -1.
            if (text.getOrNull(at + 1) == ':') null else prefix(text, at, 1)
        }
        DASH_PREFIX  -> dash(text)
        BRACKET_PREFIX -> bracket(text)
        PAREN_SUFFIX -> suffix(text)
        LEADING_WORD -> leading(text)
        FLAG         -> flag(text)
    }

    // What a country tag can hold.  "|" and ":" separate the real name
    // from its decoration, so they are not part of the tag.
    private fun token(t: String): String? {
        val s = t.trim()
        // Longer heads are treated as a real name, not a tag.
        if (s.isEmpty() || s.length > 24) return null
        if (!s.all { it.isLetterOrDigit() || it == ' ' || it == '.' || it == '&' || it == '-' }) return null
        Countries.code(s, explicit = explicit)?.let { return it }
        // A known country followed by a language code, e.g. "Brazil PT".
        val sp = s.indexOf(' ')
        // Exactly one inner space is allowed, so "Brazil PT" passes and "South Africa EN" does
        // not.
        if (sp <= 0 || s.lastIndexOf(' ') != sp) return null
        if (s.substring(sp + 1).uppercase() !in LANGUAGES) return null
        return Countries.known(s.substring(0, sp))
    }

    private fun skipSpaces(s: String, from: Int): Int {
        var k = from
        while (k < s.length && s[k].isWhitespace()) k++
        return k
    }

    private fun prefix(s: String, at: Int, len: Int): Hit? {
        // Returns null when there is no separator, or when it is the first character and nothing
        // precedes it.
        if (at <= 0) return null
        val head = s.substring(0, at)
        token(head)?.let { return Hit(it, 0, skipSpaces(s, at + len)) }
        // "BR(PT)": a short tag carrying a language.  A quality tag here is the
        // quality, not the country.
        val m = TAGGED.matchEntire(head) ?: return null
        val code = token(m.groupValues[1]) ?: return null
        if (m.groupValues[2].trim().lowercase() in QUALITY_TAGS)
            return Hit(code, 0, skipSpaces(s, at + len))
        // The language tag stays in the name.
        return Hit(code, 0, m.range.first + m.groupValues[0].indexOf('('))
    }

    // A dash only matters when "X - name" means the same as "X | name".
    private fun dash(s: String): Hit? {
        val m = DASH.find(s) ?: return null
        return prefix(s, m.range.first, m.value.length)
    }

    private fun bracket(s: String): Hit? {
        var i = skipSpaces(s, 0)
        // A pipe closes itself, as in "|UK| name".
        val close = when (s.getOrNull(i)) { '(' -> ')'; '[' -> ']'; '|' -> '|'; else -> return null }
        i++
        val j = s.indexOf(close, i)
        if (j < 0) return null
        val code = token(s.substring(i, j)) ?: return null
        return Hit(code, 0, skipSpaces(s, j + 1))
    }

    private fun suffix(s: String): Hit? {
        val trimmed = s.trimEnd()
        val open = when (trimmed.lastOrNull()) { ')' -> '('; ']' -> '['; else -> return null }
        val start = trimmed.lastIndexOf(open)
        // A bracket at index 0 means the tag would be the whole name, so nothing is taken.
        if (start <= 0) return null
        val code = token(trimmed.substring(start + 1, trimmed.length - 1)) ?: return null
        // Removal eats the space before the tag, so "Name (DE)" leaves "Name".
        var keep = start
        // trimmed is a prefix of s, so indices before start are valid in s.
        while (keep > 0 && s[keep - 1].isWhitespace()) keep--
        return Hit(code, keep, s.length)
    }

    // Skips flags and symbols standing in front of the first word.
    private fun lead(s: String): Int {
        var i = 0
        while (i < s.length) {
            val f = Countries.flagAt(s, i)
            // A flag can span several chars, so step by its reported length.
            if (f != null) { i += f.second; continue }
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp) || s[i] in EXPLICIT) break
            i += Character.charCount(cp)
        }
        return i
    }

    private fun leading(s: String): Hit? {
        val start = lead(s)
        val (code, end) = Countries.leadingName(s, start) ?: return null
        var after = skipSpaces(s, end)
        // A separator after the word is handled by the prefix rules, which this rule defers to.
        if (after < s.length && s[after] in EXPLICIT) return null // that is a prefix's job
        // Drops trailing symbols such as "•", but stops at the next word or separator.
        while (after < s.length && !s.codePointAt(after).let { Character.isLetterOrDigit(it) } &&
            s[after] !in EXPLICIT) after += Character.charCount(s.codePointAt(after))
        return Hit(code, 0, after)
    }

    private fun flag(s: String): Hit? {
        val at = skipSpaces(s, 0)
        val (code, len) = Countries.flagAt(s, at) ?: return null
        return Hit(code, 0, skipSpaces(s, at + len))
    }

    private companion object {
        const val EXPLICIT = "|:-–—[]()"

        val DASH = Regex("""\s[-–—]\s""")
        val TAGGED = Regex("""\s*([A-Za-z]{2,4})\s*\(([^()]{1,24})\)\s*""")
        val QUALITY_TAGS = setOf(
            "4k", "8k", "hd", "fhd", "uhd", "sd", "hevc", "raw", "1080p", "720p", "2160p", "backup", "bk")
        val LANGUAGES = setOf(
            "EN", "FR", "ES", "DE", "IT", "PT", "NL", "AR", "TR", "PL", "SE", "DK", "NO", "FI", "GR")
    }
}
