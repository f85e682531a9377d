/*
 * Robolectric tests that drive VodDetailsScreen and VodPlayerScreen with key presses on a launched
 * ComponentActivity, over a VodModel whose XtreamSource points at StandIn.shared. Each test sets
 * the Compose content, presses a key, lets time pass with settle or idle, and then checks three
 * things. The first is the VodPlay that the details page hands to onPlay, read through its
 * startMs. The second is the requests that reached a server. The third is the place that
 * VodModel.movieProgress reports after Back. The model carries the state between screens: a place
 * stored with saveProgress decides where Play starts, and leaving the player writes a place back
 * into it. The last test serves the film from its own HttpServer, which refuses the first requests
 * with status 458.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.vod.ContinueRules
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** A film plays from its details page; Back leaves and saves its place, and the page then resumes there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class VodPlayerTest {
    private val activity = launch(ComponentActivity::class.java)
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandIn.shared
    /**
     * JUnit makes a new instance of the class for every test method, so each test builds its own
     * model over StandIn.shared's address and login. MainScope dispatches the model's coroutines
     * to the main thread.
     */
    private val model = VodModel(XtreamSource(Creds(server.url, server.user, server.pass), OkHttpClient()),
        Profiles.main(app), MainScope(), app.cacheDir)

    private fun idle(ms: Long) = letTimePass(ms)

    /**
     * The real 50 ms sleeps let other threads, such as the server's and the player's, run between
     * the idle calls. Ten rounds give about 500 ms of wall time, and 1,000 ms in all are passed to
     * letTimePass.
     */
    private fun settle() = repeat(10) { Thread.sleep(50); idle(100) }

    @Test fun filmPlaysFromDetailsAndBackSavesItsPlace() {
        val item = VodItem(VodKind.MOVIE, 1002, "Final Lap (2021)", ext = "mp4")
        val play = mutableStateOf<VodPlay?>(null)
        // As App() shows them: the details page, and the player once its Play gives a VodPlay.
        activity.setContent {
            val p = play.value
            if (p != null) VodPlayerScreen(p, model, onExit = { play.value = null })
            else VodDetailsScreen(item, model, onPlay = { play.value = it }, onRelocated = {}, onBack = {})
        }
        settle()
        // The details page has already sent its own requests while loading. Counting them here
        // lets drop(asked) look only at the requests that Play caused.
        val asked = server.requests.size
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        settle()
        // Nothing has saved a place for film 1002 in this test, so Play starts at zero.
        assertEquals(0L, play.value!!.startMs)
        // The film's address is built from the item: its id and its ext give the 1002.mp4 part.
        assertTrue(server.requests.drop(asked).any { "/movie/" in it && "/1002.mp4" in it })
        // The stand-in's film is a two-second clip: Back a second in saves the place it stood.
        idle(1000)
        activity.pressKey(KeyEvent.KEYCODE_BACK)
        settle()
        // Only onExit sets play back to null, so null here shows that Back left the player through
        // onExit.
        assertNull(play.value)
        // The check is only for a positive place and not an exact one, because how far the clip
        // got depends on thread timing.
        assertTrue(model.movieProgress(item.id)!!.positionMs > 0)
    }

    /** A place past the first minute turns the details page's Play into "Resume from 1:30", which starts there. */
    @Test fun playResumesASavedPlacePastAMinute() {
        val item = VodItem(VodKind.MOVIE, 1002, "Final Lap (2021)", ext = "mp4")
        // 90_000 ms is the 1:30 in the button's label, and 5_400_000 ms is a 90-minute film, so
        // the place lies far from either end.
        model.saveProgress(WatchEntry(ContinueRules.filmKey(item.id), item, ext = "mp4", positionMs = 90_000, durationMs = 5_400_000))
        val play = mutableStateOf<VodPlay?>(null)
        activity.setContent { VodDetailsScreen(item, model, onPlay = { play.value = it }, onRelocated = {}, onBack = {}) }
        settle()
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        settle()
        assertEquals(90_000L, play.value!!.startMs)
    }

    /** A stream refused as in use elsewhere (458) is reconnected quietly, and plays once the server lets it. */
    @Test fun connectionLimitReconnects() {
        val bytes = File(StandIn.dataDir(), "sample.mp4").readBytes()
        val asked = AtomicInteger()
        // The player's own 3 retries all meet the limit; the screen's reconnect gets through.
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val refused = asked.incrementAndGet() <= 4
                // A length of -1 tells HttpServer there is no body. A 200 announces the sample's
                // exact byte count.
                x.sendResponseHeaders(if (refused) 458 else 200, if (refused) -1 else bytes.size.toLong())
                if (!refused) x.responseBody.write(bytes)
                x.close()
            }
            start()
        }
        val item = VodItem(VodKind.MOVIE, 1003, "Net Gains (2016)", ext = "mp4")
        val shown = mutableStateOf<VodPlay?>(VodPlay(item, item.title, "", "http://127.0.0.1:${busy.address.port}/1003.mp4", "mp4", 0L, 600_000L))
        activity.setContent { shown.value?.let { VodPlayerScreen(it, model, onExit = { shown.value = null }) } }
        // About six seconds of real time, with 6,000 ms passed to letTimePass, give the refusals
        // and the reconnect time to happen. Another 20,000 ms then let the reconnected stream
        // play.
        repeat(60) { Thread.sleep(100); idle(100) }
        idle(20_000)
        activity.pressKey(KeyEvent.KEYCODE_BACK)
        settle()
        busy.stop(0)
        // A positive saved place can only come from bytes that were actually played, which means
        // from the request that got 200.
        assertTrue(model.movieProgress(item.id)!!.positionMs > 0)
    }
}
