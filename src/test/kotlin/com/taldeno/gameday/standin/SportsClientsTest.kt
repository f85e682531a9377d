/*
 * Builds Sources from EspnSource and CricketSource over one OkHttp client and reads the StandIn
 * server's scoreboards. The NFL answer turns into full games and carries a 30-second max age, and
 * the cricket header turns into one game.
 */
package com.taldeno.gameday.standin

import com.taldeno.gameday.data.EspnClient
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.sports.CricketSource
import com.taldeno.gameday.sports.EspnSource
import com.taldeno.gameday.sports.Sources
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StandIn

/** The scores sources, built as AppViewModel builds them, read the stand-in's ESPN on the hard-coded hosts. */
class SportsClientsTest {
    private val http = OkHttpClient()
    /**
     * The also block only reads StandIn.shared before the sources are built; the client passes
     * through unchanged.
     */
    private val sources = Sources(EspnSource(EspnClient(http).also { StandIn.shared }), CricketSource(http))

    @Test fun todaysScoreboardBecomesGames() = runBlocking {
        // NFL is fetched for today's date, and the scoreboard gives three games with both teams
        // and networks.
        val nfl = sources.fetch(League.NFL, LocalDate.now())
        assertEquals(3, nfl.games.size)
        assertTrue(nfl.games.any { it.state == GameState.LIVE } && nfl.games.any { it.state == GameState.POST })
        assertTrue(nfl.games.all { it.home != null && it.away != null && it.networks.isNotEmpty() })
        assertEquals(Duration.ofSeconds(30), nfl.maxAge)
    }

    @Test fun cricketHeaderBecomesGames() = runBlocking {
        // The cricket league is fetched without a date and gives one game whose subtitle is the
        // competition name.
        val bbl = sources.fetch(League.BBL, null).games.single()
        assertEquals("Sixers", bbl.home?.nick)
        assertEquals("Big Bash League", bbl.subtitle)
    }
}
