/*
 * Shows the Sports and Live TV tabs on data built in each test and checks, through their play
 * callbacks, what OK plays. The Sports test gives a UiState with one row of two live games and
 * expects the first game to be focused. The Live TV test favourites two channels and opens the
 * Favorites list with focus already in it, so Down then OK must play the second channel.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.UiState
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Sports and Live TV tabs open on the data given and OK plays what is focused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TabsTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(300) }

    @Test fun sportsOkPlaysTheFirstGameOfTheFirstRow() {
        // Two live games share one "Live Now" row and differ only in id, so the recorded id alone
        // shows which one played.
        val games = listOf("EPL:1", "EPL:2").map {
            GameView(Game(it, League.EPL, Instant.now(), GameState.LIVE, "10'", null, null, "0", "0", emptyList()), emptyList(), false)
        }
        val played = ArrayList<String>()
        activity.setContent {
            SportsScreen(UiState(rows = listOf(GameRow("Live Now", games)), gamesLoaded = true), HomeListState(),
                { played += it.game.id }, {}, {}, {}, {}, CogReturn())
        }
        idle(1500)
        // No key moves focus first, so OK plays whatever the tab focuses on opening.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("EPL:1"), played)
    }

    @Test fun liveTvOkPlaysTheListFromTheFocusedChannel() {
        val channels = listOf(101L, 102L).map { LiveChannel(it, "UK: Channel $it HD", "100", null) }
        val model = activity.liveTvModel(channels)
        // Both channels are favourites, added in order 101 then 102; Down is expected to reach
        // 102.
        model.toggleFavorite(101L)
        model.toggleFavorite(102L)
        val played = ArrayList<Long>()
        // Favorites as the source and LIST as the area make the screen open with focus in the
        // channel list.
        val nav = LiveTvNav().apply { source = com.taldeno.gameday.lineup.TvSource.Favorites; area = TvFocus.LIST }
        // The callback gets the whole list and an index; only the id at that index is recorded.
        activity.setContent { LiveTvScreen(model, nav, { list, i -> played += list[i].id }, {}, {}, {}, CogReturn()) }
        idle(2000)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(102L), played)
    }
}
