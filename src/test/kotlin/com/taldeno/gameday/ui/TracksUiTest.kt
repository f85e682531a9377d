/*
 * Covers three parts of the player's subtitle and audio UI in a Robolectric activity. The tracks
 * sheet test gives two text and two audio TrackInfo rows and records what each OK picks, in order.
 * The own-subs test serves the subs desk from a PhoneHopperServer on loopback and reads its /subs
 * answer while PageSubsTarget is shown. The translation test starts a Thai translator and follows
 * its state from warming to failed as simulated time passes.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.media3.exoplayer.ExoPlayer
import com.taldeno.gameday.hopper.HopperStore
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.remote.HopperWorld
import com.taldeno.gameday.remote.PhoneHopperApi
import com.taldeno.gameday.remote.PhoneHopperServer
import com.taldeno.gameday.remote.PhoneSubsApi
import com.taldeno.gameday.tracks.TrackInfo
import com.taldeno.gameday.tracks.TrackKind
import com.taldeno.gameday.tracks.TrackPrefs
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.OwnSubsStore
import com.taldeno.gameday.tracks.own.SubsTarget
import com.taldeno.gameday.tracks.translate.CueTap
import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.MtModel
import com.taldeno.gameday.tracks.translate.TranslateState
import com.taldeno.gameday.tracks.translate.WarmPill
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player's tracks sheet, the own-subs page target and the translated-subtitle layer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TracksUiTest {
    private val activity = launch(ComponentActivity::class.java)

    private fun idle(ms: Long) = letTimePass(ms)

    private fun press(vararg keys: Int) = keys.forEach { activity.pressKey(it); idle(300) }

    @Test fun tracksSheetListsTheTracksGivenAndOkPicksOne() {
        // en and es differ only in their third number, as do the two audio tracks below.
        val en = TrackInfo(TrackKind.TEXT, 0, 0, "en")
        val es = TrackInfo(TrackKind.TEXT, 0, 1, "es")
        val stereo = TrackInfo(TrackKind.AUDIO, 1, 0, "en", channels = 2, selected = true)
        val fr = TrackInfo(TrackKind.AUDIO, 1, 1, "fr", channels = 6)
        val picked = ArrayList<TrackInfo>()
        // Subtitle and audio picks go into the same list, so the assertion checks the order across
        // both columns.
        activity.setContent { TracksSheet("Subtitles & audio", listOf(en, es), listOf(stereo, fr), { picked += it }, { picked += it }, {}) }
        idle(600)
        // Down steps through the subtitle rows, English (focused first) then Spanish; Right crosses to the audio
        // column, on the row beside (French).
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(en, es, fr), picked)
    }

    @Test fun ownSubsPageIsThePhonesTargetWhileOpen() {
        // The store writes under a new temporary directory, so no earlier run's files are seen.
        val desk = OwnSubsDesk(OwnSubsStore(Files.createTempDirectory("own").toFile()))
        // expiresAt = Long.MAX_VALUE puts the server's expiry out of reach for the whole test.
        val server = PhoneHopperServer("page", PhoneHopperApi(HopperStore(null, {}), { HopperWorld() }, { HopAnswer.OK }),
            subs = PhoneSubsApi(desk), expiresAt = Long.MAX_VALUE)
        server.start(InetAddress.getLoopbackAddress())
        val url = server.url("127.0.0.1")
        try {
            activity.setContent { PageSubsTarget(desk, SubsTarget.Film(FilmKey.movie(7, "Film", "2020"))) {} }
            idle(500)
            // The page is the phone's target while it is open.
            val state = (URL(url + "/subs").openConnection() as HttpURLConnection).run { responseCode to inputStream.bufferedReader().readText() }
            // The body is the failure message, so a wrong answer shows what the server sent;
            // SubsTarget.Film must appear as "kind":"film".
            assertTrue(state.second, state.first == 200 && state.second.contains("\"kind\":\"film\""))
        } finally {
            // Stopped in finally, so the server is shut down even when the request or assertion
            // fails.
            server.stop()
        }
    }

    @Test fun translatedLayerShowsTheWarmUpThenTheFailureWhenNoEngineStarts() {
        val thai = MtLanguage("th", "Thai", "ไทย", false, MtModel.EN_TH)
        // The state is built with a new CueTap and Thai as its only language.
        val state = TranslatedSubsState(CueTap(), listOf(thai))
        // The layer and start both need a player; this one is never given media.
        val player = ExoPlayer.Builder(activity).build()
        activity.setContent { Box { TranslatedSubtitleLayer(player, state, TrackPrefs(), controlsShown = false) } }
        state.start(activity, MainScope(), player, TrackInfo(TrackKind.TEXT, 0, 0, "en"), thai, "picked")
        idle(1_000)
        // The state's text is the failure message, and only its class is compared, so any data
        // Warming carries does not matter.
        assertEquals(state.translator!!.translateState.value.toString(), TranslateState.Warming::class, state.translator!!.translateState.value::class)
        assertTrue(WarmPill.shownThisSession)
        // The engine page never loads under the test's WebView, so after its 30 s wait MT reports the failure.
        idle(31_000)
        // Failed carries the language code and the reason, both compared exactly.
        assertEquals(TranslateState.Failed("th", "translator page didn't load"), state.translator!!.translateState.value)
    }
}
