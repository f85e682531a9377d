/*
 * Tests SearchEngine, which turns a SearchRequest into a flow of SearchResults. Each part (games,
 * channels, movies, shows) moves on its own through Part states: Loading (optionally with
 * progress), Ready, Failed or NotSaved. The first emission already has games Ready from
 * Sources.games(), while the suspending sources fill in later emissions. RecentSearches.Store is
 * tested against real SharedPreferences.
 */
package com.taldeno.gameday.search

import android.content.Context
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.lineup.ListRow
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.Team
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Every team field takes the name, and the code is its first three letters in upper case.
     */
    private fun team(name: String) = Team(name.take(3).uppercase(), name, name, name, name, name)

    private fun view(id: String, away: String, home: String) = GameView(
        Game(id, League.EPL, Instant.now(), GameState.LIVE, "12'", team(away), team(home), "0", "0", emptyList()),
        emptyList(), false,
    )

    private val film = VodItem(VodKind.MOVIE, 1, "Arsenal Story")
    private val progress = mutableListOf<Part<VodItem>>()

    /**
     * Channels can throw IOException, and only MOVIE counts as saved locally. prepareVod reports
     * progress 1 of 2 and waits 50 ms before finishing, and vod returns the film only for MOVIE.
     */
    private inner class Sources(val channelsFail: Boolean = false) : SearchEngine.Sources {
        override suspend fun channels(query: String): List<ListRow> =
            if (channelsFail) throw IOException("down") else listOf(ListRow("a", "Arsenal TV", LiveChannel(3, "Arsenal TV", "1", null), null))
        override fun games() = listOf(view("1", "Arsenal", "Chelsea"), view("2", "Liverpool", "Everton"))
        override suspend fun prepareSavedVod(kind: VodKind) = kind == VodKind.MOVIE
        override suspend fun prepareVod(kind: VodKind, onProgress: (Int, Int) -> Unit): Boolean {
            onProgress(1, 2)
            delay(50)
            return true
        }
        override suspend fun vod(kind: VodKind, query: String, download: Boolean) =
            if (kind == VodKind.MOVIE) listOf(film) else emptyList()
    }

    @Test
    fun gamesComeAtOnceAndTheOtherSourcesFillIn() = runBlocking {
        val engine = SearchEngine(Sources(), this)
        // The query is trimmed, and only game 1 has a team matching "arsenal".
        val all = engine.search(SearchRequest("  arsenal ")).toList()
        assertEquals(listOf("1"), (all.first().games as Part.Ready).items.map { it.game.id })
        assertEquals(Part.Loading(), all.first().channels)
        val last = all.last()
        assertEquals(listOf("Arsenal TV"), (last.channels as Part.Ready).items.map { it.name })
        assertEquals(Part.Ready(listOf(film)), last.movies)
        // With the default kind, the shows part ends as NotSaved. Asking for SHOWS, as the next
        // test does, makes it load.
        assertEquals(Part.NotSaved, last.shows)
        // A blank query gives SearchResults.NONE as its first emission.
        assertEquals(SearchResults.NONE, engine.search(SearchRequest(" ")).first())
    }

    @Test
    fun aFailingSourceFailsOnlyItsOwnPartAndLoadingReportsProgress() = runBlocking {
        val engine = SearchEngine(Sources(channelsFail = true), this)
        val all = engine.search(SearchRequest("chelsea", SearchKind.SHOWS)).toList()
        // A failing channels source only marks channels as Failed; the other parts still finish.
        assertEquals(Part.Failed, all.last().channels)
        // Asking for SHOWS runs prepareVod, whose progress callback shows up as Loading(1, 2).
        assertTrue(Part.Loading(1, 2) in all.map { it.shows })
        assertEquals(Part.Ready(emptyList<VodItem>()), all.last().shows)
    }

    @Test
    fun recentSearchesKeepTheNewestEightAndSurviveInPrefs() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE)
        val store = RecentSearches.Store(prefs)
        // Entries of one or two characters are not stored. Inner runs of spaces collapse and the
        // ends are trimmed.
        store.add("sp")
        store.add("  sport   news ")
        store.add("x")
        assertEquals(listOf("sport news"), store.load())
        (1..9).forEach { store.add("team $it") }
        assertEquals(8, store.load().size)
        assertEquals("team 9", store.load().first())
        // remove matches without regard to case, and a new Store over the same prefs sees the
        // removal.
        store.remove("TEAM 9")
        assertEquals("team 8", RecentSearches.Store(prefs).load().first())
        // The prefs hold exactly the encoded list under KEY.
        assertEquals(RecentSearches.encode(store.load()), prefs.getString(RecentSearches.KEY, null))
    }
}
