/*
 * Drives two live-viewing screens with D-pad keys in a Robolectric activity and checks only what
 * their callbacks receive. Each test sets the screen as the activity's content and lets time pass
 * so the first layout and focus settle. It then presses keys through press, which waits after
 * every key so each focus move lands before the next key. The wall test records the channel ids it
 * plays, and the hopper test records the slot key and action passed to onAct.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.GameView
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.hopper.HopperEntry
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.SlotKind
import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.League
import com.taldeno.gameday.walls.TileFace
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallKind
import com.taldeno.gameday.walls.WallRow
import com.taldeno.gameday.walls.WallSection
import com.taldeno.gameday.walls.WallTile
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class LiveScreensTest {
    /**
     * JUnit makes a new instance for every test, so each test launches and drives its own
     * activity.
     */
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long = 600) = letTimePass(ms)

    /**
     * Each key is followed by 300 ms so the focus change it causes has settled before the next key
     * is sent.
     */
    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(300) }

    /**
     * A live game that began 1800 s (30 minutes) ago; the wall test needs only its id and a
     * GameView built around it.
     */
    private val game = Game(
        "EPL:1", League.EPL, Instant.now().minusSeconds(1800), GameState.LIVE, "30'",
        null, null, "1", "0", emptyList(),
    )

    /**
     * The channel id is the tile's id, so the ids the wall test records are exactly the numbers
     * passed here.
     */
    private fun tile(id: Long, name: String) = WallTile(
        Channel(id, name, "Sports", name.lowercase(), "sports", "uk"),
        name, "Live", name, "Broadcast", broadcast = true, face = TileFace.FEED,
    )

    @Test fun wallOpensOnTheAskedTileAndOkPlaysTheOneFocused() {
        val wall = Wall(
            WallKind.MATCHDAY, game.id, "Matchday", "Saturday",
            listOf(WallSection("Broadcast", listOf(WallRow(listOf(tile(1, "One"), tile(2, "Two"), tile(3, "Three")))))),
            "OK to watch",
        )
        val played = ArrayList<Long>()
        activity.setContent {
            // tileId = 2L asks the wall to open on "Two"; onPlay keeps only the channel id of the
            // tile that was played.
            WallScreen(GameView(game, emptyList(), false), wall, tileId = 2L, onPlay = { played += it.channel.id }, onPin = {}, onBack = {})
        }
        // 1500 ms lets the first layout and the opening focus request finish before any key
        // arrives.
        idle(1500)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Right moves from "Two" to "Three", so the expected [2, 3] checks both the opening tile
        // and the order of its neighbours.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(2L, 3L), played)
    }

    @Test fun hopperListOpensASlotsActionsAndActsOnIt() {
        val items = listOf(1L, 2L).map { id ->
            HopperItem(
                HopperEntry(Slot(SlotKind.CHANNEL, "$id", "Channel $id", pinned = true), auto = false),
                channel = LiveChannel(id, "Channel $id", "1", null),
            )
        }
        // Each action is stored with its slot's key; onAct returns true, reporting to the screen
        // that the action was taken.
        val acts = ArrayList<Pair<String, SlotAction>>()
        activity.setContent {
            ChannelHopperScreen(items, { "" }, onAct = { k, a -> acts += k to a; true }, onClearAuto = {}, onBack = {})
        }
        idle(1500)
        // OK on the first row opens its actions; OK again takes the first one.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(500)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(items[0].key, acts.single().first)
        // hopperActions(items, 0) is the action list shown for the first row, so the second OK
        // must take its head.
        assertEquals(hopperActions(items, 0).first(), acts.single().second)
    }
}
