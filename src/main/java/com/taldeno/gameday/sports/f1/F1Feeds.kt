package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.Text
import java.text.Normalizer

/**
 * Reads F1 feed names.
 */
object F1Feeds {
    /** F1 words in the languages we know. */
    private val F1_WORDS =
        listOf("", " formula 1 ", " formula1 ", " formule 1 ", " formel 1 ", " formula one ", " formule1 ")

    /**
     * Another series. If the name carries one of these it is never Formula 1.
     */
    private val OTHER_SERIES =
        listOf(
            " motogp ", " moto gp ", " moto2 ", " moto3 ",
            " formula e ", " formula 2 ", " formula 3 ", " formula 4 ",
            "", "", "",
            " f1 academy ", " academy ", " teleformula ",
            " formula regional ", " supercup ", " w series ",
        )

    /////////////////////////// words that name each kind of feed.
    /** Pit lane feeds. */
    private val PIT_LANE = listOf("", " pitlane ", " pit lanes ")
    private val TRACKER = listOf(" tracker ", " driver tracker ", " track positioning ", " live tracking ", " tracking ")
    private val RADIO = listOf(" team radio ")
    private val BATTLE = listOf(" battle channel ", " battle feed ")
    private val DATA = listOf(" data ", " timing ", " live timing ", " tidtagning ", " ajanotto ")
    private val ONBOARD = listOf(" onboard ", " on board ", " onboards ", "")
    private val MIXED = listOf(" mixed ", " mix ")

    /** A broadcast feed, as opposed to a camera on a car. */
    private val F1_TV = listOf("", "")
    private val MAIN = listOf(" main feed ", " main broadcast ", " world feed ", " f1 live ", " pre race show ")

    /** A stand-in when the main feed is off air. */
    private val BACKUP = listOf(" temporery ", " temporary ", " backup ", " back up ", "")

    /** "No event" and similar. A feed that is off air carries no real name. */
    private val DEAD =
        listOf(
            " no event", "", "", "", " to be announced ",
            " coming soon ", " no signal ",
        )

    /** Words that name each language. */
    private val LANGUAGES =
        linkedMapOf(
            "English" to listOf("", "", ""),
            "French" to listOf(" france ", " french ", " francais ", ""),
            "German" to listOf(" germany ", " german ", " deutsch ", ""),
            "Spanish" to listOf(" spanish ", " spain ", " espanol ", ""),
            "Italian" to listOf(" italian ", " italiano "),
            "Dutch" to listOf(" dutch ", " nederlands "),
            "Portuguese" to listOf(" portuguese ", " portugues "),
        )

    /**
     * Short codes a broadcaster puts in brackets.
     */
    private val LANGUAGE_CODES =
        mapOf(
            "" to "English",
            "" to "French",
            "" to "German",
            "" to "Spanish",
            "" to "Italian",
            "" to "Dutch",
            "" to "Portuguese",
        )

    /////////////////////////// patterns.
    private val CODE = Regex("")
    private val TSN_DRIVER = Regex("")
    private val CAR_DRIVER = Regex("")
    private val CAR_NUMBER = Regex("")
    private val CODE_DASH = Regex("")
    private val BRACKETS = Regex("")
    private val INVISIBLE = Regex("")
    private val ODD_SPACE = Regex("")
    private val QUALITY =
        setOf(
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "",
        )
    private val SQUARE = Regex("")
    private val DATE_TAIL = Regex("")

    /** Labels at the front of a title. */
    private val LEADS =
        listOf(
            Regex(""),
            Regex(""),
            Regex(""),
            Regex(""),
            Regex(""),
            Regex(""),
            Regex("(?i)^(?:formula\\s?1|formula one|formule\\s?1|formel\\s?1|f1)\\s*[:|]"),
            Regex(""),
        )

    /** Where a name puts its slot. */
    private val SLOTS =
        listOf(
            Regex(""),
            Regex(""),
            Regex(""),
            Regex(""),
        )
    private val GENERIC = Regex("")

    fun tidy(text: String) = INVISIBLE.replace(text, "").replace(ODD_SPACE, " ")

    /** True for a feed that is Formula 1 and nothing else. */
    fun isF1(
        norm: String,
        catNorm: String,
    ): Boolean {
        // Either the name or the group title may carry the F1 word.
        val here = F1_WORDS.any(norm::contains) || F1_WORDS.any(catNorm::contains)
        if (!here) return false
        return OTHER_SERIES.none(norm::contains)
    }

    /** True for a feed that is about Formula 1, also when the raw name hides it behind invisible characters. */
    fun mentionsF1(
        name: String,
        norm: String,
        catNorm: String,
    ): Boolean = isF1(norm, catNorm) || INVISIBLE.containsMatchIn(name) && isF1(Text.norm(tidy(name)), catNorm)

    /**
     * The broadcast slot in a feed name, if it names one.
     */
    fun slot(name: String): String? {
        val s = tidy(name)
        val t = SLOTS.firstNotNullOfOrNull { it.find(s)?.groupValues?.get(1) } ?: return null
        return t.trim().replace(Regex(""), " ")
    }

    /**
     * The feed name with every variable part removed, for grouping.
     */
    fun title(name: String): String = body(tidy(name))

    /** True for a group title that names Formula 1. */
    fun isF1Group(catNorm: String): Boolean = F1_WORDS.any(catNorm::contains)

    /**
     * Reads a feed name.
     *
     * @param catNorm the normalised group title, which may carry the F1 word when the
     * channel name does not.
     */
    fun read(
        name: String,
        norm: String = Text.norm(name),
        catNorm: String = " ",
        grid: List<Driver> = F1Grid.DRIVERS_2026,
    ): FeedName? {
        val cleaned = tidy(name)
        val n = if (cleaned == name) norm else Text.norm(cleaned)
        if (!isF1(n, catNorm) || dead(cleaned, n)) return null

        val lang = bracketLanguage(cleaned)
        val clean = body(cleaned)

        // Feeds that are not a driver's camera.
        if (PIT_LANE.any(n::contains)) return FeedName(FeedKind.PITLANE, language = lang)
        if (TRACKER.any(n::contains)) return FeedName(FeedKind.TRACKER, language = lang)
        if (RADIO.any(n::contains)) return FeedName(FeedKind.RADIO, language = lang)
        if (BATTLE.any(n::contains)) return FeedName(FeedKind.BATTLE, language = lang)
        if (DATA.any(n::contains)) return FeedName(FeedKind.DATA, language = lang)
        if (MIXED.any(n::contains) && ONBOARD.any(n::contains)) return FeedName(FeedKind.ONBOARD, language = lang)

        return named(cleaned, clean, lang)
            ?: if (ONBOARD.any(n::contains)) {
                onboard(clean, lang)
            } else {
                loose(clean, lang, grid)
                    // A name that is only a slot is a broadcast in that slot.
                    ?: genericSlot(clean)?.let { FeedName(FeedKind.BROADCAST, slot = it, language = lang) }
                    ?: broadcast(n, lang)
            }
    }

    /////////////////////////// what a feed is about.
    private fun dead(
        clean: String,
        n: String,
    ): Boolean {
        if (DEAD.any(n::contains)) return true
        // A name that ends in a separator is cut off.
        return SQUARE.replace(clean, " ").trimEnd().let {
            it.endsWith(":") || it.endsWith("|") || it.endsWith(" -")
        }
    }

    private fun broadcast(
        n: String,
        lang: String?,
    ): FeedName? {
        // With "channel" in the name, only a main-feed word marks a broadcast.
        val chrome = " channel " in n

        val feed = FeedName(FeedKind.BROADCAST, language = lang ?: language(n), backup = BACKUP.any(n::contains))

        if (!chrome && F1_TV.any(n::contains)) return feed

        return if (MAIN.any(n::contains)) feed else null
    }

    /** The language named after the F1 TV mark in a name. */
    private fun language(n: String): String? {
        val rest =
            F1_TV.firstNotNullOfOrNull { mark ->
                n.indexOf(mark).takeIf { it >= 0 }?.let { n.substring(it + mark.length - 1) }
            } ?: return null
        return LANGUAGES.entries.firstOrNull { (_, words) -> words.any(rest::contains) }?.key
    }

    /** The language a broadcaster has claimed with a bracketed code. */
    private fun bracketLanguage(name: String): String? {
        // A dated tail is dropped before the brackets are read.
        val cleaned = DATE_TAIL.replace(name, "")
        for (m in BRACKETS.findAll(cleaned)) {
            val code = Text.norm(m.groupValues[1])
            return LANGUAGE_CODES[code.trim()] ?: LANGUAGES.entries.firstOrNull { code in it.value }?.key ?: continue
        }
        return null
    }

    /////////////////////////// the identifying body of a name.
    /**
     * The named part of a feed name, with the variable parts cut away.
     *
     * The body comes back in NFKC form.
     */
    internal fun body(clean: String): String {
        var b = clean
        // Work in one form of the alphabet, so the same mark is always the same code points.
        b = Normalizer.normalize(b, Normalizer.Form.NFKC)
        // Dates and square-bracket tags are not part of the name.
        b = DATE_TAIL.replace(b, "")
        b = SQUARE.replace(b, " ")
        b = BRACKETS.replace(b) { m ->
            val inner = m.groupValues[1]
            val letters = Text.norm(inner).trim().split(*charArrayOf())
            if (inner.any(Char::isLetter) && letters.size <= 2) " " else m.value
        }
        b = Regex("").replace(b, " ").trim()
        // Drop trailing quality tags and words with no ASCII letter or digit.
        while (true) {
            val word = b.substringAfterLast(' ', b)
            if (word == b) break
            if (word.lowercase() in QUALITY || word.none { it in 'A'..'Z' || it in 'a'..'z' || it.isDigit() }) b = b.dropLast(word.length).trimEnd() else break
        }
        // Strip leading labels that are not a team name, pass after pass,
        // but never down to nothing.
        while (true) {
            var rest = b
            for (re in LEADS) {
                val head = re.find(rest)?.takeIf { F1Grid.teamNamed(it.value.dropLast(1)) == null } ?: continue
                rest = rest.substring(head.range.last + 1).trimStart()
            }
            if (rest == b || rest.isEmpty()) return b
            b = rest
        }
    }

    private fun named(
        clean: String,
        body: String,
        lang: String?,
    ): FeedName? {
        // Driver, team and code at the end of the name.
        triple(body)?.let { return it.copy(language = lang) }

        // A code followed by the driver and team.
        CODE_DASH.find(body)?.let { m ->
            val (driver, team) = F1Grid.splitTeam(m.groupValues[2])
            if (driver.isNotEmpty()) return FeedName(FeedKind.ONBOARD, driver, team, m.groupValues[1], lang)
        }

        // A driver named in TSN style, unless the name is a mixed feed.
        TSN_DRIVER.find(clean)?.let { m ->
            val name = m.groupValues[1].trim()
            if (name.isNotEmpty() && MIXED.none { Text.norm(name).contains(it) }) {
                return FeedName(FeedKind.ONBOARD, name, language = lang)
            }
        }

        // A team name followed by the driver.
        val bits = body.split(*charArrayOf()).map(String::trim)
        for (i in 0 until bits.size - 1) {
            if (F1Grid.teamNamed(bits[i]) == null) continue
            val nextName = bits[i + 1]
            if (nextName.split(*charArrayOf()).size !in 1..4 || nextName.none(Char::isLetter)) continue
            return FeedName(FeedKind.ONBOARD, nextName, bits[i], language = lang)
        }

        return null
    }

    /** An onboard camera, by car number or by driver when the name gives one. */
    private fun onboard(
        body: String,
        lang: String?,
    ): FeedName {
        val number = CAR_NUMBER.find(body)
        if (number != null) return FeedName(FeedKind.ONBOARD, language = lang, car = number.groupValues[1].toInt())

        val driver = CAR_DRIVER.find(body)?.groupValues?.get(1)?.trim()
        if (!driver.isNullOrEmpty()) return FeedName(FeedKind.ONBOARD, driver, language = lang)

        return FeedName(FeedKind.ONBOARD, language = lang)
    }

    /**
     * An onboard feed whose name ends in " - " and a driver on the grid.
     */
    private fun loose(
        body: String,
        lang: String?,
        grid: List<Driver>,
    ): FeedName? {
        val tail = body.substringAfterLast(" - ", "").trim()
        if (tail.isEmpty() || tail.split(*charArrayOf()).size > 4) return null
        val found = F1Grid.find(grid, tail, null, false)
        return if (found != null) FeedName(FeedKind.ONBOARD, tail, language = lang) else null
    }

    /**
     * A name that is the slot and nothing else.
     */
    private fun genericSlot(body: String): Int? = GENERIC.matchEntire(body)?.groupValues?.get(1)?.toInt()

    /**
     * Driver, team and code as the last three parts of a name.
     */
    private fun triple(body: String): FeedName? {
        val bits = body.split(*charArrayOf()).map(String::trim)
        if (bits.size < 3) return null
        val (driver, team, code) = bits.takeLast(3)
        if (!CODE.matches(code)) return null

        // The driver has a first name.
        if (driver.split(*charArrayOf()).size < 2 || team.isEmpty()) return null
        return FeedName(FeedKind.ONBOARD, driver, team, code)
    }
}
