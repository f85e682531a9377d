/*
 * A Robolectric test that renders WallsPage over an AppViewModel whose state the test writes
 * itself. It cancels the model's viewModelScope first, then puts a single GameRow into _state.
 * That row holds a wall card with no streams and a live game with one StreamOption on a channel.
 * The test presses OK twice and then searches YagiLog's newest buffer for the line that loading
 * the channel writes.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewModelScope
import com.taldeno.gameday.AppViewModel
import com.taldeno.gameday.GameRow
import com.taldeno.gameday.GameView
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.match.StreamOption
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The walls page over a model holding an NFL Sunday card and one live game on a channel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class WallsPageTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    /**
     * Each key is followed by 400 ms, so that focus and navigation have moved before the next key
     * arrives.
     */
    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(400) }

    @Test fun okOpensTheListedWallAndATilePlays() {
        // Its loops stopped, the model keeps the rows given here.
        val vm = AppViewModel(RuntimeEnvironment.getApplication()).also { it.viewModelScope.cancel() }
        val now = Instant.now()
        // The card has no scores and is shown with no stream options, so the only playable thing
        // on the page is the second game's channel.
        val card = Game("NFL:sunday:1", League.NFL, now, GameState.LIVE, "", null, null, null, null, emptyList())
        val game = Game("NFL:7", League.NFL, now, GameState.LIVE, "Q2", null, null, "7", "3", emptyList())
        val fox = Channel(101, "US: FOX HD", "US Sports", "fox", "us sports", "US")
        vm._state.update {
            it.copy(rows = listOf(GameRow("Today", listOf(GameView(card, emptyList(), false), GameView(game, listOf(StreamOption(fox, "FOX", 0)), false)))))
        }
        activity.setContent { WallsPage(null, vm, onBack = {}) }
        idle(800)
        // OK opens the Sunday wall's grid, OK on its one tile plays the game's channel.
        val mark = YagiLog.buffer.last().size
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(2000)
        // The expected text has the channel's name right after CHANNEL LOAD, without its "US: "
        // prefix, so the logged name is the short one.
        assertTrue(YagiLog.buffer.last().drop(mark).any { "CHANNEL LOAD FOX HD" in it })
    }
}
