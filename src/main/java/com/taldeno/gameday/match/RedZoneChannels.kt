package com.taldeno.gameday.match

import com.taldeno.gameday.naming.Countries

/**
 * Recognises **red zone** feeds: one channel switching between games rather than carrying a
 * single match.
 */
object RedZoneChannels {
    /**
     * Whether this feed is a red zone feed: the first segment naming red zone holds nothing but the
     * red zone words and allowed filler (known words, numbers, times, short country codes).
     */
    fun isRedZone(text: String, catNorm: String): Boolean {
        val norm = Text.norm(text)
        if (!mayBe(norm)) return false
        if (COLLEGE.any { it in norm || it in catNorm }) return false
        val running = NFL.any { it in norm || it in catNorm }
        return text.split(*charArrayOf())
            .map { Text.norm(it) }
            .firstOrNull { mayBe(it) }
            ?.let { segment ->
                // The spaced spelling only counts alongside an NFL marker
                val marker = when {
                    " redzone " in segment -> " redzone "
                    " red zone " in segment && running -> " red zone "
                    "" in segment -> ""
                    else -> return false
                }
                segment.replaceFirst(marker, " ")
                    .trim().split(*charArrayOf()).all { it.isEmpty() || allowed(it) }
            } ?: false
    }

    fun mayBe(norm: String) =
        " redzone " in norm || " red zone " in norm || "" in norm

    private fun allowed(w: String) =
        w in WORDS || w.all(Char::isDigit) || TIME.matches(w) || (w.length <= 3 && Countries.known(w) != null)

    private val NFL = listOf("", " sunday ticket ")
    private val COLLEGE = listOf("", "", "", "")

    private val WORDS = setOf(
        "", "network", "net", "sunday", "ticket", "game", "pass", "plus", "channel", "",
        "", "live", "event", "feed", "main", "", "backup", "east", "west", "english",
        "", "", "only", "the", "and", "", "", "", "", "", "",
        "", "", "", "raw", "hevc", "", "", "", "fps", "", "", "",
        "", "", "", "", "", "", "",
        "utc", "gmt", "today", "tonight", "", "", "", "", "", "", "",
        "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "",
        "", "", "", "may", "", "", "", "", "sept", "", "",
        "dec", "january", "february", "march", "april", "june", "july", "august",
        "september", "october", "november", "december", "",
        "directv", "youtube", "spanish", "espanol", "french", "francais",
        "german", "deutsch", "portuguese", "portugues", "italian", "italiano",
    )

    private val TIME = Regex("")
}
