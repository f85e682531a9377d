/*
 * Holds the saved walls inputs in a MutableStateFlow, read from file once at construction. Each
 * put applies its change through update and then writes the whole Saved as JSON to a temp file
 * renamed over file. inputs joins the current snapshot with the caller's live values into
 * WallInputs. A null file keeps everything in memory only.
 */
package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.League
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The fetched inputs of the walls plan (league calendars, F1 weekends, matchday probes), kept in
 * [saved] and written to [file] after each change.
 */
class WallData(private val file: File?) {
    @Serializable
    data class Saved(
        val calendars: Map<League, LeagueCalendar> = emptyMap(),
        val f1: Map<String, F1Weekend> = emptyMap(),
        val probes: List<MatchdayProbe> = emptyList(),
    )

    /**
     * A missing or unreadable file starts from an empty Saved.
     */
    private val state = MutableStateFlow(load())
    val saved: StateFlow<Saved> = state

    /**
     * One calendar per league, so a new one replaces the old; F1 weekends are likewise keyed by
     * eventId.
     */
    fun putCalendar(calendar: LeagueCalendar) = put { it.copy(calendars = it.calendars + (calendar.league to calendar)) }

    fun putF1(weekend: F1Weekend) = put { it.copy(f1 = it.f1 + (weekend.eventId to weekend)) }

    /** A newer probe of the same league and day replaces the older one. */
    fun putProbe(probe: MatchdayProbe) =
        put { s -> s.copy(probes = s.probes.filterNot { it.league == probe.league && it.day == probe.day } + probe) }

    /** The plan's inputs from what is saved plus the caller's live state. */
    fun inputs(now: Instant, zone: ZoneId, statics: List<StaticEvent>, games: List<Game>, on: Set<League>): WallInputs =
        state.value.let { WallInputs(now, zone, it.calendars, statics, games, on, it.f1, it.probes) }

    private fun put(change: (Saved) -> Saved) {
        // update retries the change if the value moved meanwhile, so concurrent puts keep each
        // other's edits; the write then encodes whatever state.value holds at that point.
        state.update(change)
        val f = file ?: return
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(JSON.encodeToString(Saved.serializer(), state.value))
        tmp.renameTo(f)
    }

    private fun load(): Saved =
        file?.takeIf(File::exists)?.let { f -> runCatching { JSON.decodeFromString(Saved.serializer(), f.readText()) }.getOrNull() } ?: Saved()

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
