package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.Text
import java.util.Locale
import kotlin.math.abs

/** The F1 grid: team palettes + the 2026 driver/team mapping. */
internal object F1Grid {
    val MCLAREN = F1Team("McLaren", "FF8000", listOf("mclaren"))
    val FERRARI = F1Team("Ferrari", "E8002D", listOf("ferrari", "scuderia ferrari"))
    val RED_BULL = F1Team(
        "Red Bull Racing", "3671C6",
        listOf("red bull racing", "red bull", "oracle red bull racing"),
    )
    val MERCEDES = F1Team("Mercedes", "27F4D2", listOf("mercedes", "mercedes amg"))
    val ASTON_MARTIN = F1Team("Aston Martin", "229971", listOf("aston martin"))
    val ALPINE = F1Team("Alpine", "0093CC", listOf("alpine"))
    val WILLIAMS = F1Team("Williams", "64C4FF", listOf("williams"))
    val RACING_BULLS = F1Team(
        "Racing Bulls", "6692FF",
        listOf("racing bulls", "visa cash app rb", "rb"),
    )
    val HAAS = F1Team("Haas", "B6BABD", listOf("haas f1 team", "haas"))
    val AUDI = F1Team("Audi", "F50537", listOf("audi", "sauber", "kick sauber"))
    val CADILLAC = F1Team("Cadillac", "C9A45C", listOf("cadillac"))

    val TEAMS = listOf(
        MCLAREN, FERRARI, RED_BULL, MERCEDES, ASTON_MARTIN, ALPINE,
        WILLIAMS, RACING_BULLS, HAAS, AUDI, CADILLAC,
    )

    val DRIVERS_2026 = listOf(
        Driver("Lando", "Norris", "NOR", MCLAREN),
        Driver("Oscar", "Piastri", "PIA", MCLAREN),
        Driver("Charles", "Leclerc", "LEC", FERRARI),
        Driver("Lewis", "Hamilton", "HAM", FERRARI),
        Driver("Max", "Verstappen", "VER", RED_BULL),
        Driver("Isack", "Hadjar", "HAD", RED_BULL),
        Driver("George", "Russell", "RUS", MERCEDES),
        Driver("Kimi", "Antonelli", "ANT", MERCEDES),
        Driver("Fernando", "Alonso", "ALO", ASTON_MARTIN),
        Driver("Lance", "Stroll", "STR", ASTON_MARTIN),
        Driver("Pierre", "Gasly", "GAS", ALPINE),
        Driver("Franco", "Colapinto", "COL", ALPINE),
        Driver("Alexander", "Albon", "ALB", WILLIAMS),
        Driver("Carlos", "Sainz", "SAI", WILLIAMS),
        Driver("Liam", "Lawson", "LAW", RACING_BULLS),
        Driver("Arvid", "Lindblad", "LIN", RACING_BULLS),
        Driver("Esteban", "Ocon", "OCO", HAAS),
        Driver("Oliver", "Bearman", "BEA", HAAS),
        Driver("Nico", "Hülkenberg", "HUL", AUDI),
        Driver("Gabriel", "Bortoleto", "BOR", AUDI),
        Driver("Sergio", "Pérez", "PER", CADILLAC),
        Driver("Valtteri", "Bottas", "BOT", CADILLAC),
    )

    // Fewer than this many names from ESPN's standings → fall back to the static grid.
    private const val ESPN_MIN = 10

    /**
     * The names ESPN's standings returned, resolved to drivers. Each name is matched against
     * [DRIVERS_2026] by surname; unmapped names fall back to [byName]. Duplicates (same code and
     * surname) are dropped.
     */
    fun current(espnNames: List<String>): List<Driver> {
        val names = espnNames.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Distinct non-blank names are counted, so repeated or empty entries cannot push a short
        // list over the threshold.
        if (names.size < ESPN_MIN) return DRIVERS_2026
        val drivers = names.map { name ->
            find(DRIVERS_2026, name) ?: byName(name)
        }
        // Keyed on code and surname together, so two ESPN names that resolve to the same grid
        // entry keep only the first, in ESPN order.
        return drivers.distinctBy { it.code to it.last }
    }

    /** Build a [Driver] from a display name (surname = last token). Code: the given override,
     *  else [codeOf] the surname. */
    fun byName(name: String, code: String? = null, team: F1Team? = null): Driver {
        // A blank name gives an empty surname and an empty code.
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val words = parts.map { titleCase(it) }
        val last = words.lastOrNull().orEmpty()
        val first = words.dropLast(1).joinToString(" ")
        // An override code is upper-cased but not checked for length.
        val c = code?.uppercase(Locale.ROOT) ?: codeOf(last)
        return Driver(first, last, c, team)
    }

    /** Three-letter code: the first three letters of the normalised surname, spaces removed. */
    fun codeOf(surname: String): String =
        Text.norm(surname).replace(" ", "").take(3).uppercase(Locale.ROOT)

    /** Find a team by the longest alias that appears space-delimited in [name]. */
    fun team(name: String): F1Team? {
        val t = Text.norm(name)
        return TEAMS.flatMap { tm -> tm.aliases.map { it to tm } }
            .sortedByDescending { it.first.length }
            .firstOrNull { (alias, _) -> " $alias ".let(t::contains) }
            ?.second
    }

    /** An exact team-alias match for a whole phrase ("oracle red bull racing"), else null. */
    fun teamNamed(text: String): F1Team? {
        val t = Text.norm(text).trim()
        // The whole normalised phrase must equal an alias; partial phrases such as "bull" give
        // null.
        return TEAMS.firstOrNull { t in it.aliases }
    }

    /** Split "<driver> <team…>" at the team: the team's words are the longest suffix (up to four
     *  words) that [teamNamed] recognises and the rest is the driver. ("Hamilton Ferrari" →
     *  "Hamilton" + "Ferrari".) No team → whole phrase as driver. */
    fun splitTeam(text: String): Pair<String, String?> {
        val words = text.trim().split(Regex("\\s+"))
        // At most size-1 words are tried, so at least one word is always left for the driver; a
        // one-word phrase skips the loop and returns itself with no team.
        for (n in minOf(4, words.size - 1) downTo 1) {
            val tail = words.takeLast(n).joinToString(" ")
            if (teamNamed(tail) != null) {
                return words.dropLast(n).joinToString(" ") to tail
            }
        }
        return text.trim() to null
    }

    /** Match a driver in [text]: by surname (substring), then — if given — by exact three-letter
     *  [code], then (when [fuzzy]) by a near-miss of a 5+-letter surname, so a small spelling slip
     *  still finds e.g. "Hulkenberg". */
    fun find(grid: List<Driver>, text: String, code: String? = null, fuzzy: Boolean = true): Driver? {
        val n = Text.norm(text)
        // Surname substring is tried first, so it wins over a conflicting code; "Lindblad" and
        // "Hadjar" will match inside any text containing them.
        grid.firstOrNull { n.contains(Text.norm(it.last)) }?.let { return it }
        val c = code?.trim()?.uppercase(Locale.ROOT)
        if (c != null && c.length == 3) grid.firstOrNull { it.code == c }?.let { return it }
        if (!fuzzy) return null
        // Only words of five or more letters are compared against surnames.
        val words = n.trim().split(' ').filter { it.length >= 5 }
        for (d in grid) {
            val last = Text.norm(d.last).trim()
            // Multi-word or short surnames are not fuzzy-matched, since one edit on a short name
            // would match too many words.
            if (last.length < 5 || last.contains(' ')) continue
            if (words.isEmpty()) continue
            if (words.any { oneOff(it, last) }) return d
        }
        return null
    }

    /** ≤1 substitution/insertion/deletion apart. */
    internal fun oneOff(a: String, b: String): Boolean {
        if (a == b) return true
        if (abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var edits = 0
        while (i < a.length && j < b.length) {
            if (a[i] != b[j]) {
                edits++; if (edits > 1) return false
                // On a mismatch the longer string's index skips ahead, treating the difference as
                // an insertion; equal lengths treat it as a substitution. "hulkenberg" vs
                // "hlkenberg": one skip, then the rest match.
                if (a.length > b.length) i++ else if (a.length < b.length) j++ else { i++; j++ }
            } else { i++; j++ }
        }
        // Characters left over after the loop also count as edits, e.g. "norris" vs "norri" ends
        // with one unread character.
        edits += (a.length - i) + (b.length - j)
        return edits <= 1
    }

    /** An all-caps word of two or more letters becomes title case; other words are kept. */
    private fun titleCase(w: String): String =
        if (w.length > 1 && w == w.uppercase()) w.lowercase().replaceFirstChar { it.uppercase() } else w
}
