/*
 * Decodes wall data from JSON, ignoring unknown keys, and keeps only events that pass validation;
 * parse yields null for null or malformed text, or when no valid event survives.
 */
package com.taldeno.gameday.walls

import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class StaticWalls(
    val updated: String = "",
    val events: List<StaticEvent> = emptyList(),
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Ids are 2 to 40 characters of lowercase letters, digits or hyphens, not starting with a
         * hyphen: "ab" passes, "a" fails.
         */
        private val ID = Regex("^[a-z0-9][a-z0-9-]{1,39}$")

        fun parse(text: String?): StaticWalls? {
            val w = runCatching { json.decodeFromString<StaticWalls>(text ?: return null) }
                .getOrNull() ?: return null
            // Keeps the first event for each repeated id.
            val good = w.events.filter { valid(it) }.distinctBy { it.id }
            return if (good.isEmpty()) null else w.copy(events = good)
        }

        fun encode(w: StaticWalls): String = json.encodeToString(w)

        /**
         * Any exception, such as ZoneId.of rejecting an unknown zone, counts as invalid.
         */
        private fun valid(e: StaticEvent): Boolean = runCatching {
            ID.matches(e.id) && e.kind != null && e.name.isNotBlank() && e.name.length <= 60 &&
                !e.endDay.isBefore(e.startDay) && ZoneId.of(e.tz) != null &&
                (e.firstBall == null || e.firstBallAt != null)
        }.getOrDefault(false)

        fun pick(served: StaticWalls?, baked: StaticWalls?): StaticWalls? = served ?: (baked ?: StaticWalls())
    }
}
