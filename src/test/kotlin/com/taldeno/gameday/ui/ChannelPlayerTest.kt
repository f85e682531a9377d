package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.Player
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.PlaylistUrls
import com.taldeno.gameday.diag.YagiLog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The live player on the stand-in provider: zapping, the number jump and the OK panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class ChannelPlayerTest {
    private val activity = launch(ComponentActivity::class.java)
    /**
     * Three channels, 101 to 103, all in category "100", which liveTvModel files under one group.
     */
    private val channels = listOf(101L, 102L, 103L).map { LiveChannel(it, "UK: Channel $it HD", "100", null) }
    private val model = activity.liveTvModel(channels)

    /**
     * Moves both the main Looper's clock and the real one by [ms].
     */
    private fun idle(ms: Long) = letTimePass(ms)

    /**
     * Each key is followed by 200 ms so the screen can react before the next one.
     */
    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(200) }

    private fun open() {
        val creds = Creds("http://127.0.0.1:${StandIn.shared.port}", "demo", "gameday")
        activity.setContent { ChannelPlayerScreen(channels, 0, model, creds, onExit = {}) }
        // Gives the first channel three seconds to load.
        idle(3000)
    }

    /** Leaves the player, as Back does, so its connection lets go of the one shared gate before the next test. */
    @After fun leave() {
        activity.setContent {}
        // Lets the teardown run before the next test builds its screen.
        idle(500)
    }

    /** Whether a load of [c] was logged since [from] lines. */
    private fun loaded(c: LiveChannel, from: Int) =
        YagiLog.buffer.last().drop(from)
            .any { "CHANNEL LOAD" in it && c.title.substringAfter(": ") in it }

    @Test fun zapCommitsThePeekedChannel() {
        open()
        assertTrue(loaded(channels[0], 0))
        // Only log lines after this mark count as the zap's load.
        val mark = YagiLog.buffer.last().size
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // The peek commits after 1.5 s; the new load then waits (up to 2 s) for the old stream to hang up, and the
        // stand-in's two-second live clip may have ended and be reconnecting (up to 2 s more).
        idle(8000)
        assertTrue(loaded(channels[1], mark))
    }

    @Test fun typedNumberJumpsToThatFavourite() {
        // Made a favourite before opening, so typing 1 should then load channel 103, the third in
        // the list.
        model.toggleFavorite(103L)
        open()
        val mark = YagiLog.buffer.last().size
        press(KeyEvent.KEYCODE_1)
        idle(5000)
        assertTrue(loaded(channels[2], mark))
    }

    @Test fun okOpensThePanelWhoseListSwitchesChannel() {
        open()
        val mark = YagiLog.buffer.last().size
        // OK opens the panel, and the wait lets it appear.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(500)
        // Down moves to the next entry in the panel's list, and OK picks it.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        // As with a zap, the new load waits for the old stream to hang up (and any reconnect of the ended clip).
        idle(8000)
        assertTrue(loaded(channels[1], mark))
    }

    /** An HLS address, as an M3U list gives a channel, is read through its playlist to its segments and plays. */
    @Test fun hlsAddressPlays() {
        val server = StandIn.shared
        val m3u = PlaylistUrls.Builder().apply { add(101L, "${server.url}/live/demo/gameday/101.m3u8") }.build()
        // Requests made before this point are ignored.
        val mark = server.requests.size
        val creds = Creds(server.url, server.user, server.pass)
        activity.setContent { ChannelPlayerScreen(channels, 0, model, creds, urls = m3u, onExit = {}) }
        idle(4000)
        assertTrue(loaded(channels[0], 0))
        val seen = server.requests.drop(mark)
        // The request list is the failure message, so a failure shows what was fetched.
        assertTrue(seen.toString(), seen.any { it.endsWith("/live/demo/gameday/101.m3u8") })
        // At least one numbered .ts segment under channel 101 was fetched.
        assertTrue(seen.toString(), seen.any { Regex("/live/demo/gameday/101/\\d+\\.ts$").containsMatchIn(it) })
        // The player in the window is ready to play.
        assertEquals(Player.STATE_READY, activity.shownPlayer()!!.playbackState)
    }
}
