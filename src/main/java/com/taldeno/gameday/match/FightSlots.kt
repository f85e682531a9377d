package com.taldeno.gameday.match

object FightSlots {

    /** Segment names a UFC game can carry. */
    const val MAIN_CARD = "Main card"
    const val PRELIMS_CARD = "Prelims"

    /** Score a stream earns by naming the game's own segment. */
    const val NAMES_CARD = 6

    /** Splits "A vs B", "A vs. B", "A v B" and "A v. B". */
    private val VS = Regex("""\s+(?:vs\.?|v\.?)\s+""", RegexOption.IGNORE_CASE)

    private val PRELIMS = listOf(" prelims ", " prelim ", " preliminary ", " preliminaries ")

    private val MAIN = listOf(" main card ", " main event ")

    /** Score taken off a stream whose name announces a non-English language. */
    const val OTHER_LANGUAGE_PENALTY = 10
    private val OTHER_LANGUAGE =
        listOf(" francais ", " french ", " espanol ", " spanish ", " portugues ", " portuguese ", " deutsch ")

    /** The three-digit card number, as in "UFC 325". */
    private val NUMBER = Regex("""\bUFC\s*(\d{3})\b""", RegexOption.IGNORE_CASE)

    /** The non-empty names on either side of a "vs" in [line]. */
    fun surnames(line: String): List<String> {
        return line.split(VS).map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** The "A vs B" part after the colon of [eventName], or null when there is none. */
    fun headliner(eventName: String): String? {
        // With no colon the whole name is dropped, so "A vs B" alone gives null.
        val who = eventName.substringAfter(':', missingDelimiterValue = "").trim()
        // Only the first "vs" splits; "A vs B vs C" keeps "B vs C" as the tail.
        val seam = VS.find(who) ?: return null
        val head = who.substring(0, seam.range.first).trim()
        val tail = who.substring(seam.range.last + 1).trim()
        if (head.isEmpty() || tail.isEmpty()) {
            return null
        }
        // Always rewrites the separator, so "Smith v. Jones" becomes "Smith vs Jones".
        return "$head vs $tail"
    }

    /** Score of the normalised stream name [norm] in category [catNorm] for the UFC game [g], or null
     *  when the stream can't be carrying this card. */
    fun fit(norm: String, catNorm: String, g: Game): Int? {
        // No trailing space, so " ufc325" and " ufc fight night" both pass this check.
        if (!norm.contains(" ufc")) {
            return null
        }

        // Reject words are checked in the category name too, so a replay category drops every
        // stream in it.
        if (g.league.rejectWords.any { norm.contains(it) || catNorm.contains(it) }) {
            return null
        }

        if (!names(norm, g)) {
            return null
        }

        val prelims = PRELIMS.any { norm.contains(it) }

        val main = MAIN.any { norm.contains(it) }

        val segment = g.segment
        // A game with no segment scores 0 here, so the language penalty alone can take the score
        // negative.
        val segmentFit = if (segment.isEmpty()) {
            0
        } else if (segment == PRELIMS_CARD) {
            if (main && !prelims) {
                return null // main card only, but the game is the prelims
            }

            // A name carrying both words is kept at full score, e.g. "main card and prelims".
            if (prelims) NAMES_CARD else 0
        } else {
            if (prelims && !main) {
                return null // prelims only, but the game is the main card
            }
            if (main) NAMES_CARD else 0
        }
        // A prelims stream in French scores 6 - 10 = -4 but is still returned.
        val languagePenalty = if (OTHER_LANGUAGE.any { norm.contains(it) }) OTHER_LANGUAGE_PENALTY else 0
        return segmentFit - languagePenalty
    }

    /** Whether [norm] names the game's card, either by its number or by both fighters' surnames. */
    private fun names(norm: String, g: Game): Boolean {
        // The title wins over the event name when both hold a number.
        val cardNumber =
            NUMBER.find(g.title)?.groupValues?.get(1) ?: NUMBER.find(g.eventName)?.groupValues?.get(1)
        if (cardNumber != null) {
            // Both the spaced and joined forms are tried, " ufc 325 " and " ufc325 ".
            if (norm.contains(" ufc $cardNumber ") || norm.contains(" ufc$cardNumber ")) {
                return true
            }
        }
        // Exactly two names are needed; a subtitle with three fighters never matches by surname.
        val factValues = surnames(g.subtitle).map { Text.norm(it) }.filter { it.trim().length >= 2 }
        if (factValues.size == 2) {
            // Substring test, so a short surname can match inside a longer word.
            if (factValues.all { blurb -> norm.contains(blurb) }) {
                return true
            }
        }
        return false
    }
}
