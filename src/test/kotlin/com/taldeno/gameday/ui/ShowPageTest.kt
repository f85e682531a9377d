/*
 * Opens the show page for one series and walks it with the D-pad, capturing each VodPlay sent to
 * the play callback. Details come from a VodSource that passes every call to an XtreamSource on
 * the StandIn.shared server except series, which returns the SeriesDetails built here. The checks
 * cover the episode ids played, the URL built for the second one, and the season the model
 * remembers for the show.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.SeriesDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodSource
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.profiles.Profiles
import java.time.Duration
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandIn

/** The show page lists a show's seasons and the picked season's episodes; OK on an episode plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
// Text is measured as a device does (the legacy graphics mode gives it no width, which moves where focus goes).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowPageTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    /**
     * Each key is followed by 400 ms so the page's focus has moved before the next one.
     */
    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(400) }

    /**
     * Every episode is 2700 long with the extension "mkv", which reappears as the ".mkv" ending of
     * the played URL.
     */
    private fun ep(id: Long, season: Int, number: Int, title: String) = Episode(id, season, number, title, "", 2700, null, "mkv")

    @Test fun seasonsAndEpisodesAreListedAndOkPlaysTheEpisode() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.shared
        val xtream = XtreamSource(Creds(server.url, server.user, server.pass), OkHttpClient())
        // The stand-in's get_series_info names the show, and with VodNaming's blanked patterns the client throws
        // on it (the page then says it couldn't load the show), so the details are given here.
        val details = SeriesDetails(
            "A season behind the garage doors.", "", "Documentary", "2022-03-01", null, 8.2,
            mapOf(1 to listOf(ep(1, 1, 1, "Testing Times"), ep(2, 1, 2, "Under Pressure")), 2 to listOf(ep(3, 2, 1, "New Rules"))),
        )
        // Kotlin's "by" delegation forwards every VodSource call to xtream, so only series
        // bypasses the server.
        val source = object : VodSource by xtream { override suspend fun series(id: Long) = details }
        val model = VodModel(source, Profiles.main(app), MainScope(), app.cacheDir)
        // 2001 is the id the page loads details for and the key showPlace is read by at the end.
        val show = VodItem(VodKind.SERIES, 2001, "Inside the Paddock (2022)", categoryId = "21")
        val played = ArrayList<VodPlay>()
        activity.setContent { ShowDetailsScreen(show, model, { played += it }, {}, {}, null, null) }
        idle(1500)
        // Down to episode 2 and OK; Left to the season rail, Down to season 2, OK opens its list, OK plays its episode.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER)
        // The first OK plays episode 2 of season 1; the second play is season 2's only episode, id
        // 3.
        assertEquals(listOf(2L, 3L), played.map { it.episode?.id })
        // The URL is the server's url, then "/series/", user, pass, the episode id and its
        // extension.
        assertEquals(server.url + "/series/${server.user}/${server.pass}/3.mkv", played[1].url)
        // Opening season 2 makes the model remember it as the show's place, read back by the
        // show's id.
        assertEquals(2, model.showPlace(2001)?.season)
    }
}
