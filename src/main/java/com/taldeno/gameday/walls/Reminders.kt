package com.taldeno.gameday.walls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The reminders the user set, keyed by game id, plus a record of which game ids the
 * play actions covered and on which day.
 */
@Serializable
data class Reminders(
    val list: List<Reminder> = emptyList(),
    /** When the play actions last fired, or null if they never have. */
    val shownOn: String? = null,
    /** The game ids the play actions covered on [shownOn]. */
    val shown: List<String> = emptyList(),
) {
    fun has(id: String) = list.any { it.id == id }
    fun every(kind: WallKind) = list.any { it.kind == kind && it.every }
    /** True if [d] has its own reminder or an every-reminder exists for its kind. */
    fun covers(d: WallDate) = has(d.id) || every(d.kind)

    /**
     * Any reminder with the same id is dropped before the new one is appended, so an id appears at
     * most once and the latest one sits last.
     */
    fun with(r: Reminder) = copy(list = list.filterNot { it.id == r.id } + r)
    fun without(id: String) = copy(list = list.filterNot { it.id == id })

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        // Null text, malformed JSON or a wrong shape all give an empty Reminders instead of
        // throwing; unknown keys are ignored.
        fun parse(text: String?): Reminders = text
            ?.let { runCatching { json.decodeFromString(Reminders.serializer(), it) }.getOrNull() }
            ?: Reminders()
        fun encode(r: Reminders): String = json.encodeToString(Reminders.serializer(), r)
    }
}
