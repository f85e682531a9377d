package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The Movies home shows the catalogue's rows under the hero, and OK on a title opens that title. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class VodHomeTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    private fun title(id: Long, name: String, key: String, year: String, added: Long): VodTitle {
        val item = VodItem(VodKind.MOVIE, id, name, poster = "http://127.0.0.1:9/$id.jpg", rating = 7.2, added = added)
        return VodTitle(key, VodKind.MOVIE, listOf(VodCopy(item, Lang.ENGLISH, Quality.HD, null, false, name, key, year)))
    }

    @Test fun moviesHomeShowsTheNewRowAndOkOpensTheFocusedTitle() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.shared
        // Categories come from the stand-in provider. Its films would be built into a catalogue by
        // VodVersions, which throws on the blanked patterns, so the catalogue is given directly.
        val model = VodModel(XtreamSource(Creds(server.url, server.user, server.pass), OkHttpClient()),
            Profiles.main(app), MainScope(), app.cacheDir)
        val heat = title(11, "Heat", "heat 1995", "1995", 300)
        val ronin = title(12, "Ronin", "ronin 1998", "1998", 200)
        model._browse.value = mapOf(VodKind.MOVIE to VodCatalog(VodKind.MOVIE, listOf(ronin, heat), emptyList(), 2026))
        val nav = VodNav()
        val opened = ArrayList<VodItem>()
        activity.setContent {
            VodHomeScreen(VodKind.MOVIE, model, nav, {}, { opened += it }, {}, {}, {}, {}, {}, CogReturn())
        }
        repeat(10) { idle(300); Thread.sleep(100) }
        // Focus starts on the hero's Play; down lands on the New row, newest first.
        activity.pressKey(KeyEvent.KEYCODE_DPAD_DOWN); idle(400)
        assertEquals("new|heat 1995", nav.focusKey)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT); idle(400)
        assertEquals("new|ronin 1998", nav.focusKey)
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        assertEquals(listOf(12L), opened.map { it.id })
    }
}
