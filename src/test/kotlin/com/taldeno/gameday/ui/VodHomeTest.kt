/*
 * Checks the Movies home and one category grid using a VodModel whose browse catalogue is set
 * directly, while its categories still come from the StandIn.shared server. The home test follows
 * focus through nav.focusKey values of the form "row|title key" and records the items opened. The
 * grid test replaces the grid with a plain Text while a title is open, as App does, and checks
 * that the grid's first visible row is unchanged once it returns. Before any key, both tests
 * alternate letTimePass with real sleeps so simulated time and background work both move on.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.tv.material3.Text
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.Lang
import com.taldeno.gameday.data.Quality
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodCopy
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.profiles.Profiles
import java.time.Duration
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The Movies home shows the catalogue's rows under the hero, and OK on a title opens that title; a category's grid keeps its place. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class VodHomeTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    private fun title(id: Long, name: String, key: String, year: String, added: Long): VodTitle {
        // Each title has a single English HD copy, and the rating and added values let the rows
        // order them.
        val item = VodItem(VodKind.MOVIE, id, name, poster = "http://127.0.0.1:9/$id.jpg", rating = 7.2, added = added)
        return VodTitle(key, VodKind.MOVIE, listOf(VodCopy(item, Lang.ENGLISH, Quality.HD, null, false, name, key, year)))
    }

    /**
     * Categories come from the stand-in provider. Its films would be built into a catalogue by
     * VodVersions, which throws on the blanked patterns, so the catalogue of [titles] is given directly.
     */
    private fun model(titles: List<VodTitle>): VodModel {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.shared
        return VodModel(XtreamSource(Creds(server.url, server.user, server.pass), OkHttpClient()),
            Profiles.main(app), MainScope(), app.cacheDir)
            .also { it._browse.value = mapOf(VodKind.MOVIE to VodCatalog(VodKind.MOVIE, titles, emptyList(), 2026)) }
    }

    @Test fun moviesHomeShowsTheNewRowAndOkOpensTheFocusedTitle() {
        // Heat's added value 300 is above Ronin's 200, so the New row puts Heat first although the
        // list passes Ronin first.
        val heat = title(11, "Heat", "heat 1995", "1995", 300)
        val ronin = title(12, "Ronin", "ronin 1998", "1998", 200)
        val model = model(listOf(ronin, heat))
        val nav = VodNav()
        val opened = ArrayList<VodItem>()
        activity.setContent {
            VodHomeScreen(VodKind.MOVIE, model, nav, {}, { opened += it }, {}, {}, {}, {}, {}, CogReturn())
        }
        // Ten rounds of 300 ms simulated time and 100 ms real sleep let layout, focus and model
        // work finish.
        repeat(10) { idle(300); Thread.sleep(100) }
        // Focus starts on the hero's Play; down lands on the New row, newest first.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN); idle(400)
        // Down from the hero's Play lands on the New row's first entry, newest first.
        assertEquals("new|heat 1995", nav.focusKey)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT); idle(400)
        assertEquals("new|ronin 1998", nav.focusKey)
        // OK opens the focused title, Ronin, whose id is 12.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        assertEquals(listOf(12L), opened.map { it.id })
    }

    @Test fun theGridKeepsItsPlaceWhenTheOpenedTitleCloses() {
        // Forty titles (ids 101 to 140, added 1 to 40) are enough that four Downs scroll the grid.
        val model = model((1..40L).map { title(100 + it, "Film $it", "film $it", "2020", it) })
        // The category's id keys the grid state kept in nav, read before and after the title is
        // opened.
        val all = TranslateNav.category(VodKind.MOVIE)
        val nav = VodNav()
        val opened = mutableStateOf<VodItem?>(null)
        // As App shows them: the title in place of the grid, and Back from it brings the grid again.
        activity.setContent {
            // While a title is open the grid leaves composition; its scroll state lives in nav, so
            // it outlives the screen.
            opened.value?.let { Text(it.name) } ?: VodGridScreen(all, model, nav, onOpen = { opened.value = it }, onBack = {})
        }
        repeat(10) { idle(300); Thread.sleep(100) }
        repeat(4) { activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN); idle(400) }
        val row = nav.grid(all.id).firstVisibleItemIndex
        // A first visible row above 0 shows the four Downs really scrolled, so the final check is
        // not trivially true.
        assertTrue(row > 0)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        // Clearing the opened title brings the grid back, as Back from the title does in App.
        opened.value = null
        idle(1000)
        assertEquals(row, nav.grid(all.id).firstVisibleItemIndex)
    }
}
