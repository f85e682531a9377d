/*
 * Opens the channel player with a restart option and checks, through the StandIn.shared server's
 * request log, that the show is fetched by its timeshift URL and that fast-forward then moves it
 * to the live stream. The timeshift URL ends in .ts, or in .m3u8 once the model has recorded the
 * channel as having played well as HLS. Both tests share one server and one growing request log,
 * so each takes the log's size before acting and reads only the requests after that mark.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.common.Player
import com.taldeno.gameday.catchup.CatchUpAccess
import com.taldeno.gameday.catchup.RestartOption
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.ServerClock
import com.taldeno.gameday.data.TimeshiftForm
import com.taldeno.gameday.diag.YagiLog
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The player opened on "from the start": the show plays through timeshift (in the HLS form where the channel last played
 *  well as HLS), and fast-forward past now goes live. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class RestartChoiceTest {
    private fun idle(ms: Long) = letTimePass(ms)

    private val activity = launch(ComponentActivity::class.java)
    /**
     * archiveDays = 7 gives the channel a catch-up window; the restart option passes the same 7.
     */
    private val channels = listOf(LiveChannel(101L, "UK: Sky Sports Premier League FHD", "100", null, archiveDays = 7))
    private val model = activity.liveTvModel(channels)
    private val server = StandIn.shared
    private val zone = ZoneId.of("Europe/London")
    /**
     * Three minutes back lies inside the window, so playing from the start needs the archive and
     * not the live stream.
     */
    private val start = Instant.now().minusSeconds(180)
    /**
     * The start as the server's timeshift path writes it in this zone; both tests look for this
     * exact text in the request URLs.
     */
    private val at = ServerClock.startString(start, zone)

    /** Opens the player on "from the start" of the show that began three minutes ago. */
    private fun openRestart() {
        val creds = Creds(server.url, server.user, server.pass)
        // The zone and TimeshiftForm.PATH given here shape the URL, so the matches on
        // "/$at/101.ts" and "/$at/101.m3u8" rely on them.
        val access = CatchUpAccess({ zone }, { TimeshiftForm.PATH }, {})
        activity.setContent {
            ChannelPlayerScreen(channels, 0, model, creds, access,
                startRestart = RestartOption(101L, 7, "Match", start), onExit = {})
        }
        // 4000 ms lets the player build its URL, request it and start loading before the log is
        // read.
        idle(4000)
    }

    /** Leaves the player, as Back does, so its connection lets go of the one shared gate before the next test. */
    @After fun leave() {
        activity.setContent {}
        idle(500)
    }

    @Test fun restartPlaysTheShowFromItsStartThenGoesLive() {
        val mark = server.requests.size
        openRestart()
        val seen = server.requests.drop(mark)
        // The timeshift request carries both the show's start and the channel id, and no live
        // request may appear yet.
        assertTrue(seen.toString(), seen.any { "/timeshift/demo/gameday/" in it && "/$at/101.ts" in it })
        assertTrue(seen.toString(), seen.none { "/live/demo/gameday/101" in it })

        val back = server.requests.size
        // Fast-forward past now goes live; a new mark is taken first so only the requests after
        // the key are checked.
        activity.pressKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        idle(4000)
        val after = server.requests.drop(back)
        // The trailing dot matches the live URL with a file extension, not the HLS segment paths
        // under "101/".
        assertTrue(after.toString(), after.any { "/live/demo/gameday/101." in it })
    }

    /** A channel that last played well as HLS restarts in catch-up's HLS form: the timeshift playlist's segments play. */
    @Test fun catchUpInTheHlsFormPlays() {
        // Records channel 101 as having played well as HLS, which makes the restart pick the .m3u8
        // timeshift form.
        model.playedWell(101L, 101L, true)
        val mark = server.requests.size
        openRestart()
        val seen = server.requests.drop(mark)
        assertTrue(seen.toString(), seen.any { "/timeshift/demo/gameday/" in it && "/$at/101.m3u8" in it })
        // A segment under /live/.../101/ with a numeric name shows the playlist's segments were
        // requested, not only the playlist itself.
        assertTrue(seen.toString(), seen.any { Regex("/live/demo/gameday/101/\\d+\\.ts$").containsMatchIn(it) })
        // The log's last entry must name the channel and start and end in " hls", tying the load
        // to the HLS form.
        assertTrue(YagiLog.buffer.last().any { "CATCHUP LOAD ch=101 start=$at" in it && it.endsWith(" hls") })
        // STATE_READY shows the segments were actually buffered, not just requested.
        assertEquals(Player.STATE_READY, activity.shownPlayer()!!.playbackState)
    }
}
