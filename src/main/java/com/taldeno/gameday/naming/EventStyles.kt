package com.taldeno.gameday.naming

import com.taldeno.gameday.match.NameDates
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** Word lists and patterns for reading event-style channel names. */
object EventStyles {
    /** Matchup separators the detector recognises; the rarer hits are [RISKY_VERSUS]. */
    val VERSUS: List<String> = listOf(
        "", "", "", "@", "", "",
        "", "-",
    )

    /** The plain forms of [VERSUS]. */
    val PLAIN_VERSUS: Set<String> = setOf("", "")

    // Forms that only count when the name also has a slot, a time, an event tag or a date.
    private val RISKY_VERSUS: Set<String> = setOf("", "", "", "-", "", "@")

    /** Phrases that read as empty no-event placeholders, anywhere they appear. */
    val DEAD_PHRASES: List<String> = listOf(
        "no event", "no scheduled event", "", "offline",
        "coming soon", "no game", "no match", "no stream", "not live",
    )
    /** Words that mark a name as an ended event when the name starts with them. */
    val DEAD_LEADING: List<String> = listOf("ended", "finished")

    /** Single words that make a slot's whole content a placeholder. */
    val DEAD_ALONE: List<String> = listOf("off", "", "", "empty", "none", "closed")

    /** Slot separators. */
    val SEPARATORS: List<String> = listOf("::", "||", "|", ":", "", "", "", "-")

    /** Words that name event groups. */
    val EVENT_GROUP_WORDS: List<String> = listOf(
        "SUNDAY TICKET", "CENTER ICE", "CENTRE ICE", "EXTRA INNINGS",
        "LEAGUE PASS", "GAME PASS", "MATCH CENTRE", "MATCH CENTER", "BOX OFFICE",
        "FIXTURES", "LIVE EVENTS", "EVENTS", "", "ESPN+", "",
        "", "BTN+", "", "PEACOCK", "FLO SPORTS", "", "KAYO",
        "SEASON PASS",
    )

    private val NOT_EVENT = Event(false, false, null)
    private val SLOT = Regex("")
    private val EMPTY_SLOT = Regex("")
    private val TIME = Regex("",
                             RegexOption.IGNORE_CASE)
    private val EVENT_TAG = Regex("""^\s*(?:\[event]|event\b|live\s*:|next\s*\||ppv\b)""",
                                  RegexOption.IGNORE_CASE)
    private val WORD_PATTERNS = VERSUS.associateWith { w ->
        Regex("" + Regex.escape(w) + "", RegexOption.IGNORE_CASE)
    }
    private val DASHES = Regex("")

    // Team-edge cleaners: decoration hugging a team name is stripped, not treated as risk.
    private val RIGHT_CUT = Regex("", RegexOption.IGNORE_CASE)
    private val TRAILING = Regex("", RegexOption.IGNORE_CASE)
    private val LEADING_JUNK = Regex("")
    private val SLASH = Regex("")
    private val DOT = Regex("")

    /** The result of [parse]. */
    class Event(
        val event: Boolean,
        val dead: Boolean,
        val teams: Pair<String, String>?,
        /** The separator word that matched, if any. */
        val versus: String? = null,
        val separator: String? = null,
        val deadWord: String? = null,
        val content: String? = null,
    )

    /** Parses an [Event] from a display name, reading at most [MAX_NAME] characters. */
    fun parse(
        fullName: String,
        versus: Collection<String> = VERSUS,
    ): Event {
        val s = if (fullName.length > MAX_NAME)
            fullName.substring(0, MAX_NAME)
        else fullName
        val slot = SLOT.find(s).takeIf { s.any { ch -> ch in '0'..'9' } }
        val content = (if (slot != null) s.substring(slot.range.last + 1) else s)
            .trim()
        val separator = slot?.groupValues?.get(1)
        val lower = s.trimStart().lowercase()
        val nameWords = words(lower)

        DEAD_LEADING.firstOrNull { word ->
            lower.startsWith(word)
                && lower.getOrNull(word.length)?.isLetter() != true
        }?.let { return Event(true, true, null, separator = separator, deadWord = it) }
        DEAD_PHRASES.firstOrNull { phrase ->
            nameWords.contains(" $phrase ")
                || (phrase == "no event" && nameWords.contains(" no events "))
        }?.let { return Event(true, true, null, separator = separator, deadWord = it) }

        if (EMPTY_SLOT.matches(s)) {
            val empty = if (separator == null)
                EMPTY_SLOT.find(s)?.groupValues?.get(1)
            else separator
            return Event(true, true, null, separator = empty)
        }
        if (slot != null) {
            if (content.none { ch -> ch.isLetterOrDigit() })
                return Event(true, true, null, separator = separator)
            val contentWords = words(content.lowercase()).trim()
            DEAD_ALONE.firstOrNull { it == contentWords }?.let {
                return Event(true, true, null, separator = separator, deadWord = it)
            }
        }

        // Only worked out when a risky separator is tried.
        val hasRealDate by lazy(LazyThreadSafetyMode.NONE) {
            slot != null
                || TIME.containsMatchIn(s)
                || EVENT_TAG.containsMatchIn(s)
                || dates(s, DateOrder.BOTH, LocalDate.of(2000, 1, 1)).isNotEmpty()
        }
        for (word in VERSUS) {
            if (word !in versus) continue
            if (word in RISKY_VERSUS && !hasRealDate) continue
            val hit = versusAt(content, word) ?: continue
            val left = left(content.substring(0, hit.first))
            val right = right(content.substring(hit.last + 1))
            if (left.any { it.isLetter() } && right.any { it.isLetter() })
                return Event(true, false, left to right, word, separator,
                             content = content.takeIf { slot != null })
        }
        if (slot != null) return Event(true, false, null, separator = separator, content = content)
        return NOT_EVENT
    }

    /** Letter/digit words only — apostrophes, quotes and punctuation split a word, each
     *  word padded by single spaces. */
    private fun words(lower: String): String = buildString {
        append(' ')
        lower.forEach { ch ->
            if (ch.isLetterOrDigit()) append(ch)
            else if (last() != ' ') append(' ')
        }
        if (last() != ' ') append(' ')
    }

    /** Finds [word] in [s]; a dash form counts only as the name's single dash match with
     *  letters right outside it. */
    private fun versusAt(s: String, word: String): IntRange? {
        if (word == "-" || word == "") {
            if (s.indexOf(word) < 0) return null
            val dashes = DASHES.findAll(s).toList()
            if (dashes.size != 1 || dashes[0].value.trim() != word) return null
            val range = dashes[0].range
            val before = s.getOrNull(range.first - 1)
            if (before?.isLetter() == true && s.getOrNull(range.last + 1)?.isLetter() == true)
                return range
            return null
        }
        if (!s.contains(word, ignoreCase = true)) return null
        return WORD_PATTERNS.getValue(word).find(s)?.range
    }

    private fun left(s: String): String {
        var cut = 0
        // Cut after the last '|', '»', ']', a colon not between digits, or a spaced dash.
        s.forEachIndexed { i, ch ->
            val isCut = when (ch) {
                '|', '»', ']' -> true
                ':' -> !(s.getOrNull(i - 1)?.isDigit() == true
                    && s.getOrNull(i + 1)?.isDigit() == true)
                '-', '\u2013', '\u2014' -> s.getOrNull(i - 1) == ' ' && s.getOrNull(i + 1) == ' '
                else -> false
            }
            if (isCut) cut = i + 1
        }
        var left = s.substring(cut)
        TIME.findAll(left).lastOrNull()?.let { left = left.substring(it.range.last + 1) }
        left = left.trim()
        while (true) {
            val junk = LEADING_JUNK.find(left) ?: break
            left = left.substring(junk.range.last + 1).trim()
        }
        return left.trim(*charArrayOf())
    }

    private fun right(s: String): String {
        var right = RIGHT_CUT.find(s)?.let { s.substring(0, it.range.first) } ?: s
        right = right.trim()
        while (true) {
            val junk = TRAILING.find(right) ?: break
            right = right.substring(0, junk.range.first).trim()
        }
        LEADING_JUNK.find(right)?.let { right = right.substring(it.range.last + 1) }
        return right.trim(*charArrayOf())
    }

    /** The separator of a leading slot in [name], or null. */
    fun slotSeparator(name: String): String? =
        SLOT.find(name)?.groupValues?.get(1)

    // --- Numeric dates in names ---

    /** A numeric pair read from a name, with the year when one is written. */
    class Numeric(val first: Int, val second: Int, val year: Int?)

    fun numerics(name: String): List<Numeric> {
        if (!name.contains('/') && !name.contains('.')) return emptyList()
        val out = mutableListOf<Numeric>()
        for (pattern in listOf(SLASH, DOT)) {
            for (m in pattern.findAll(name)) {
                val a = m.groupValues[1].toInt()
                val b = m.groupValues[2].toInt()
                // "24/7" is not a date.
                if (pattern == SLASH && a == 24 && b == 7 && m.groupValues[3].isEmpty()) continue
                val year = m.groupValues[3].takeIf { it.isNotEmpty() }?.toInt()?.let {
                    if (it < 100) 2000 + it else it
                }
                out.add(Numeric(a, b, year))
            }
        }
        return out
    }

    fun readings(n: Numeric, order: DateOrder, today: LocalDate): List<LocalDate> = when (order) {
        DateOrder.DMY -> listOfNotNull(date(n.first, n.second, n.year, today))
        DateOrder.MDY -> listOfNotNull(date(n.second, n.first, n.year, today))
        DateOrder.BOTH -> listOfNotNull(
            date(n.first, n.second, n.year, today),
            date(n.second, n.first, n.year, today),
        ).distinct()
        DateOrder.LEGACY -> emptyList() // legacy never has a Numeric interpretation
    }

    /** Dates read from [name]: LEGACY takes every reading, deduplicated and sorted; any
     *  other order reads with that order. */
    fun dates(name: String, order: DateOrder, today: LocalDate): List<LocalDate> =
        if (order == DateOrder.LEGACY)
            NameDates.parse(name, today).distinct().sorted()
        else NameDates.parse(name, today, order)

    /** One explicit x/y interpretation, or null when impossible (x=13 as month). */
    private fun date(a: Int, b: Int, year: Int?, today: LocalDate): LocalDate? {
        if (b !in 1..12 || a !in 1..31) return null
        if (year != null) return runCatching { LocalDate.of(year, b, a) }.getOrNull()
        return (today.year - 1..today.year + 1)
            .mapNotNull { runCatching { LocalDate.of(it, b, a) }.getOrNull() }
            .minByOrNull { abs(ChronoUnit.DAYS.between(today, it)) }
    }

    /** The date order a numeric pair shows: a number no month can be, or only one reading
     *  within [NEAR_DAYS] days of `today`; null when neither. */
    fun evidence(n: Numeric, today: LocalDate): DateOrder? {
        if (n.first > 12 && n.second <= 12) return DateOrder.DMY
        if (n.second > 12 && n.first <= 12) return DateOrder.MDY
        if (n.first > 12 || n.first == n.second) return null
        fun near(d: LocalDate?) = d != null && abs(
            ChronoUnit.DAYS.between(today, d)) <= NEAR_DAYS
        val dmy = near(date(n.first, n.second, n.year, today))
        val mdy = near(date(n.second, n.first, n.year, today))
        return when {
            dmy && !mdy -> DateOrder.DMY
            mdy && !dmy -> DateOrder.MDY
            else -> null
        }
    }

    private const val NEAR_DAYS = 3
    private const val MAX_NAME = 400
}
