package com.taldeno.gameday.sports

import com.taldeno.gameday.match.FightSlots
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Expands one UFC event into its cards: the bouts (competitions) are grouped by start time, and
 * each group becomes its own [Game].
 */
object UfcCards {
    const val PRELIMS = "Prelims"
    const val MAIN = "Main card"

    private class Bout(
        val start: Instant,
        val state: GameState,
        val detail: String,
        val period: Int,
        val names: String,
        val networks: List<String>,
    )

    /**
     * The event's bouts, grouped into cards (Prelims ahead of the Main card). An event whose bouts
     * all share one start time is a single card without a label.
     */
    fun parse(league: League, ev: JsonObject): List<Game> {
        /**
         * Without an id no stable game ids can be built, so the whole event is dropped.
         */
        val id = ev.str("id") ?: return emptyList()
        val eventName = ev.str("name").orEmpty()
        val bouts =
            ev.arr("competitions")
                .orEmpty()
                .mapNotNull { (it as? JsonObject)?.bout() }
        if (bouts.isEmpty()) return emptyList()
        /**
         * A blank short name falls back to the event name up to its first colon, trimmed.
         */
        val eventShort = ev.str("shortName")?.takeIf { it.isNotBlank() } ?: eventName.substringBefore(':').trim()
        /**
         * When the event name yields no headliner, the last parsed bout's fighters stand in.
         */
        val headline = FightSlots.headliner(eventName) ?: bouts.last().names
        val location = ev.arr("venues")?.firstOrNull()?.let { it as? JsonObject }?.obj("address")

        // The main card is the bouts sharing the latest start; the rest are prelims.
        val latestStart = bouts.maxOf { it.start }
        /**
         * Every bout at the latest start lands in main, so main is never empty and the ids stay
         * unique.
         */
        val (main, rest) = bouts.partition { it.start == latestStart }
        // Without prelims the event is one card with an empty label.
        val sections = if (rest.isEmpty()) listOf("" to main) else listOf(PRELIMS to rest, MAIN to main)

        /**
         * Each section keeps the bouts in their JSON order; nothing here sorts them by start.
         */
        return sections.map { (section, boutsInSection) ->
            val state =
                when {
                    // An empty section cannot reach here, since every section holds at least one
                    // bout.
                    boutsInSection.all { it.state == GameState.PRE } -> GameState.PRE
                    boutsInSection.all { it.state == GameState.POST } -> GameState.POST
                    else -> GameState.LIVE
                }
            // Only the first live bout feeds the round and the extra detail; a mix of pre and post
            // with none live gives an empty detail.
            val live = boutsInSection.firstOrNull { it.state == GameState.LIVE }
            // Ids end in the label's first word, lowercased: "Prelims" gives "prelims", "Main
            // card" gives "main", and the unlabelled card gives "event".
            Game(
                id = "${league.name}:$id:${section.takeIf { it.isNotEmpty() }?.substringBefore(' ')?.lowercase() ?: "event"}",
                league = league,
                start = boutsInSection.minOf { it.start },
                state = state,
                detail =
                    when (state) {
                        GameState.PRE -> boutsInSection.first().detail
                        GameState.LIVE ->
                            live?.period?.takeIf { it > 0 }?.let { "R$it" }
                                ?: ""
                        GameState.POST -> ""
                    },
                away = null,
                home = null,
                awayScore = null,
                homeScore = null,
                title = eventShort,
                subtitle = headline,
                raceKey = section.takeIf { it.isNotEmpty() },
                eventName = eventName,
                city = location?.str("city").orEmpty(),
                country = location?.str("country").orEmpty(),
                bout = live?.names.orEmpty(),
                bouts = boutsInSection.map { it.names },
                networks = boutsInSection.flatMap { it.networks }.distinct(),
            )
        }
    }

    /**
     * A scoreboard's athlete label, minus leading initials. Without a short name, the last word of
     * the display name is used.
     */
    fun surname(
        shortName: String?,
        displayName: String?,
    ): String {
        val short = shortName?.trim().orEmpty()
        // Strips leading initials, so "J. Smith" gives "Smith"; if only initials remain, the
        // trimmed short name is kept whole.
        if (short.isNotEmpty()) return short.replace(INITIAL, "").trim().ifEmpty { short }
        // Last word only, so "Jon Bones Jones" gives "Jones"; null gives an empty string.
        return displayName?.trim()?.substringAfterLast(' ').orEmpty()
    }

    /** Leading initials - one, or a run of them, each followed by a period. */
    private val INITIAL = Regex("^(?:\\p{L}\\.\\s*)+")

    private fun JsonObject.bout(): Bout? {
        val date = str("date") ?: str("startDate") ?: return null
        // An unparseable date drops the bout rather than failing the event.
        val start = runCatching { OffsetDateTime.parse(date).toInstant() }.getOrNull() ?: return null
        val type = obj("status")?.obj("type")
        val name = type?.str("name").orEmpty()
        // Cancelled and postponed bouts are skipped.
        if ("CANCEL" in name || "POSTPONE" in name) return null
        // Any state other than "in" or "post", including a missing one, counts as not started.
        val state =
            when (type?.str("state")) {
                "in" -> GameState.LIVE
                "post" -> GameState.POST
                else -> GameState.PRE
            }
        // The fighters' surnames, sorted by `order`.
        val fighters =
            arr("competitors")
                .orEmpty()
                .mapNotNull { it as? JsonObject }
                .sortedBy { it.str("order")?.toIntOrNull() ?: 0 }
                .map {
                    val athlete = it.obj("athlete")
                    surname(athlete?.str("shortName"), athlete?.str("displayName"))
                }
                .filter { it.isNotEmpty() }
        // Every broadcast name listed for the bout.
        val networks =
            arr("broadcasts")
                .orEmpty()
                .flatMap { (it as? JsonObject)?.arr("names").orEmpty() }
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        return Bout(
            start = start,
            state = state,
            detail = type?.str("shortDetail").orEmpty(),
            period = obj("status")?.str("period")?.toIntOrNull() ?: 0,
            names = fighters.joinToString(" vs ").ifEmpty { "TBD" },
            networks = networks,
        )
    }

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    private fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
