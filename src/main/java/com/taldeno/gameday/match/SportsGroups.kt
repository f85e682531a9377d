package com.taldeno.gameday.match

import com.taldeno.gameday.naming.CountryRule
import com.taldeno.gameday.naming.EventStyles
import com.taldeno.gameday.naming.NamingProfile

/**
 * Recognises sports groups. Strict: a sports category name, minus replay / 24-7 and
 * other non-live categories. For profiles other than RICK we add a broader "and more":
 * streaming-service / league / motorsport brands, profile event-group words, plus any
 * group whose channels are mostly live events.
 */
object SportsGroups {
    private const val EVENT_SHARE = 0.20
    private const val EVENT_SAMPLE = 40

    // Explicit category for strict sports matching.
    private val include = Regex("SPORT|PPV|EVENT|NFL|NBA|NHL|MLB|NCAA|EPL|PREMIER|AFL|NRL|F1" +
        "|FORMULA|ESPN|FLO|LEAGUE|FOOTBALL|SOCCER|HOCKEY|RUGBY|CRICKET|COLLEGE",
        RegexOption.IGNORE_CASE)

    private val exclude = Regex("REPLAY|24/7|CINEMA|MOVIE|SERIES|KIDS|MUSIC|NEWS|DOCU|ADULT|XXX",
        RegexOption.IGNORE_CASE)

    // Broader sports matching: streaming-service / league brands plus motorsport/combat/
    // college-football keywords. Matched against group names outside RICK profiles only.
    private val more = Regex(
        "DAZN|BEIN|TSN|KAYO|OPTUS|PEACOCK|PARAMOUNT|SUNDAY TICKET|CENTRE ICE|CENTER ICE" +
        "|EXTRA INNINGS|LEAGUE PASS|GAME PASS|MATCH CENTRE|MATCH CENTER|BOX OFFICE" +
        "|FIXTURES|DEPORTES|UFC|WWE|BOXING|FIGHT|RACING|MOTOR|GOLF|TENNIS|BASEBALL|BASKETBALL" +
        "|\\bBTN\\b|BIG ?TEN|BIG ?10|\\bB1G\\b|\\bSN\\+|\\bMLS\\b|SEASON PASS|\\bMAX (?:USA|US|UK|CA)\\b",
        RegexOption.IGNORE_CASE)

    /** Fingerprints of the patterns; they change when a pattern is tuned. */
    val rules: String = Integer.toHexString((include.pattern + "|" + exclude.pattern).hashCode())
    /**
     * Event threshold and sample size are part of this fingerprint, so tuning either changes it as
     * well.
     */
    val otherRules: String =
        "1." + Integer.toHexString((more.pattern + "|$EVENT_SHARE|$EVENT_SAMPLE").hashCode())

    /** Strict sports test. */
    fun isSportsCategory(name: String): Boolean = include.containsMatchIn(name) && !exclude.containsMatchIn(name)

    /**
     * Strict test and, for profiles other than RICK, the broader brands and the profile's
     * event-group words — without touching the event heuristic on channel text.
     */
    fun isSports(name: String, profile: NamingProfile): Boolean {
        if (isSportsCategory(name)) return true
        // The exclude list vetoes the broader brand and word matches too, so "DAZN REPLAY" is not
        // sports even though DAZN matches.
        if (profile.kind == NamingProfile.Kind.RICK || exclude.containsMatchIn(name)) return false
        if (more.containsMatchIn(name)) return true
        val upper = name.uppercase()
        // Profile words are compared in upper case, so they must already be upper case to match.
        return profile.eventGroupWords.any { upper.hasWord(it) }
    }

    /** Full detection for [names] groups: name matching, plus event-heavy channel groups outside RICK profiles. */
    fun sportsGroups(
        names: Map<String, String>, profile: NamingProfile,
        channels: () -> Sequence<Pair<String, String>>,
    ): Set<String> {
        val strict = names.filterValues { isSports(it, profile) }
        val result = strict.keys.toHashSet()
        // The channel sequence is only requested outside RICK profiles, so RICK never pays for
        // scanning channels.
        if (profile.kind != NamingProfile.Kind.RICK) result += eventGroups(names, profile, channels())
        return result
    }

    private fun eventGroups(
        names: Map<String, String>, profile: NamingProfile,
        channels: Sequence<Pair<String, String>>,
    ): Set<String> {
        val stat = HashMap<String, IntArray>() // group -> [seen, event]
        for ((gid, media) in channels) {
            val gname = names[gid] ?: continue
            // Excluded groups never reach the map, so they cannot qualify through the event
            // heuristic either.
            if (exclude.containsMatchIn(gname)) continue
            val s = stat.getOrPut(gid) { IntArray(2) }
            // Only the first EVENT_SAMPLE channels of a group are examined.
            if (s[0] >= EVENT_SAMPLE) continue
            s[0]++
            var clean = Text.fold(media)
            val hit = profile.channelCountry.firstNotNullOfOrNull { it.find(clean) }
            // The channel's country tag is removed before event parsing so it cannot disturb the
            // versus detection; if stripping yields null the folded text is kept.
            if (hit != null) clean = hit.strip(clean) ?: clean
            if (EventStyles.parse(clean, profile.versus).event) s[1]++
        }
        // A group qualifies when at least 20% of its sampled channels parse as events, e.g. 8 of
        // 40 or 2 of 10; the seen > 0 check drops groups with no sampled channels.
        return stat.filter { (_, v) -> v[0] > 0 && v[1] >= v[0] * EVENT_SHARE }.keys
    }

    // Word-boundary contains, so "PPV" doesn't match inside "APPVIEW" and "NFL" not in "NFLX".
    private fun String.hasWord(word: String): Boolean {
        var i = indexOf(word)
        while (i >= 0) {
            val before = getOrNull(i - 1)
            val after = getOrNull(i + word.length)
            if ((before == null || !before.isLetterOrDigit()) && (after == null || !after.isLetterOrDigit())) return true
            // Searching resumes one character past the last hit, so a later whole-word occurrence
            // is still found after an embedded one fails.
            i = indexOf(word, i + 1)
        }
        return false
    }
}
