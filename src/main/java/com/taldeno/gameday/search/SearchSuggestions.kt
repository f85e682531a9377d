/*
 * Builds up to MAX search suggestions from the given games. It first adds "Live now" if any game
 * is live. It then adds up to three favorite team names from unfinished games, then up to three
 * followed leagues playing today. The games are deduplicated by id and ordered live-first, then by
 * start time.
 */
package com.taldeno.gameday.search

import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.time.Instant
import java.time.ZoneId

object SearchSuggestions {

    const val MAX = 6
    const val LIVE_NOW = "Live now"

    fun build(
        games: List<GameView>,
        favorites: Set<String>,
        followed: Set<League>,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        val today = now.atZone(zone).toLocalDate()
        val live = games.map { it.game }.filterNot { it.isWallCard }.distinctBy { it.id }
            .sortedWith(compareBy({ if (it.state == GameState.LIVE) 0 else 1 }, { it.start }))
        val out = LinkedHashMap<String, String>() // key = normalized words → dedupe

        fun add(display: String) {
            if (display.isBlank()) return
            val key = GameSearch.words(display).joinToString(" ")
            // Keys are the normalized words, so a later suggestion that normalizes the same is
            // dropped and the order of add calls sets priority.
            out.putIfAbsent(key, display)
        }

        if (live.any { it.state == GameState.LIVE }) add(LIVE_NOW)

        // A team matches when favorites holds "leagueName:teamId"; a blank short name falls back
        // to the display name.
        live.filter { it.state != GameState.POST }
            .flatMap { g -> listOfNotNull(g.away, g.home)
                .filter { "${g.league.name}:${it.id}" in favorites }
                .map { it.short.ifBlank { it.display } } }
            .distinct().take(3).forEach { add(it) }

        // Unfinished games count if live or starting on today's date in zone.
        live.filter { it.league in followed && it.state != GameState.POST &&
                (it.state == GameState.LIVE || it.start.atZone(zone).toLocalDate() == today) }
            .map { it.league }.distinct().take(3)
            .forEach { add("${it.short} today") }

        return out.values.take(MAX)
    }
}
