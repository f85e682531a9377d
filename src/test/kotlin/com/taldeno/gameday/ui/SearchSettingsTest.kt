/*
 * Runs two D-pad journeys in a Robolectric activity: a global search typed on the screen's
 * keyboard over the StandIn.shared server's channels and films, and a Settings switch whose new
 * value is read back from stored preferences. Search data goes into LiveTvModel and VodModel
 * before the screen is shown, and waitFor polls the models until their loads on MainScope have
 * finished. Every key goes through press, which settles 400 ms afterwards so focus moves land in
 * order. The Settings test gives SettingsModel no-op callbacks, so only the screen's own write of
 * the switch is checked.
 */
package com.taldeno.gameday.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.LiveTvModel
import com.taldeno.gameday.Spoilers
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.VersionPrefs
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.data.XtreamClient
import com.taldeno.gameday.data.XtreamSource
import com.taldeno.gameday.diag.SendStatus
import com.taldeno.gameday.home.StartOn
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.hopper.HopperStore
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.remote.HopperWorld
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.search.SearchKeyboard
import com.taldeno.gameday.settings.SettingsNav
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandIn

/** Global search finds a channel and a film; a Settings switch is saved and read back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
// Text is measured as a device does (the legacy graphics mode gives it no width, and the result lanes never lay out).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = launch(ComponentActivity::class.java)

    private fun settle(ms: Long = 600) = letTimePass(ms)

    /**
     * done is polled every 100 ms of letTimePass; the limit is wall-clock time, so a load that
     * never finishes fails with "no <what>" after 20 s instead of looping forever.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "no $what" }; settle(100) }
    }

    private fun press(key: Int) { activity.pressKey(key); settle(400) }

    @Test fun searchFindsAChannelAndAFilm() {
        val site = StandIn.shared
        val creds = Creds(site.url, site.user, site.pass)
        // The provider's list goes to the model as AppViewModel.refreshChannels does, but as raw rows:
        // LiveList.channels drops separators through SportsChannels, which can't load (match.Networks).
        val liveTv = LiveTvModel(app.cacheDir, app.getSharedPreferences("tv", 0), MainScope(), { null })
        // runBlocking waits for the whole channel list before the model is filled, so the search
        // sees every row.
        val list = runBlocking { XtreamClient(creds, Http.site).liveChannels() }
        liveTv.update(list.rows, list.categories, NamingProfile.RICK)
        // Films load as the app's start does (categories, then their rows), without the browse
        // catalogue, which VodVersions can't build from named titles here.
        val vod = VodModel(XtreamSource(creds, Http.site), Profiles.main(app), MainScope(), app.cacheDir)
        // Categories must load first, since ensureItems is called per visible category once they
        // exist.
        vod.ensureCategories(VodKind.MOVIE)
        waitFor("categories") { vod.categories(VodKind.MOVIE).isNotEmpty() }
        vod.visibleCategories(VodKind.MOVIE).forEach(vod::ensureItems)
        // Waiting for an empty loading set as well as some items keeps a half-loaded catalogue
        // from being searched.
        waitFor("films") { vod.state.value.items.isNotEmpty() && vod.state.value.loading.isEmpty() }

        val nav = GlobalSearchNav()
        val played = ArrayList<LiveChannel>()
        val opened = ArrayList<VodItem>()
        activity.setContent {
            GlobalSearchScreen(nav, emptyList(), liveTv, vod, emptySet(), emptySet(), {},
                { list, i -> played += list[i] }, { opened += it }, {})
        }
        settle()
        // Typed on the screen's keyboard with the remote (focus starts on "a"). activity.typeText
        // doesn't reach it: the screen types only from an alphabetic InputDevice and Robolectric
        // has none for the virtual keyboard's events.
        var at = 0
        for (k in listOf("n", "e", "t")) {
            val to = SearchKeyboard.KEYS.indexOf(k)
            // Index over COLUMNS gives the row and index mod COLUMNS the column; with six columns,
            // index 13 is row 2, column 1, so from index 0 it takes two Downs and one Right.
            val rows = to / SearchKeyboard.COLUMNS - at / SearchKeyboard.COLUMNS
            val cols = to % SearchKeyboard.COLUMNS - at % SearchKeyboard.COLUMNS
            // Rows are stepped before columns, and the sign of each difference picks Down or Up,
            // Right or Left.
            repeat(abs(rows)) { press(if (rows > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP) }
            repeat(abs(cols)) { press(if (cols > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT) }
            press(KeyEvent.KEYCODE_DPAD_CENTER)
            // The next letter's moves are counted from the key just typed.
            at = to
        }
        assertEquals("net", nav.query)
        // Requiring the query "net" and not busy skips results still showing for "n" or "ne".
        waitFor("results") { nav.results.query == "net" && !nav.results.busy }
        settle()
        // Right along the keyboard's row leaves it for the first result: the channel.
        repeat(8) { if (nav.focusKey == null) press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // After the channel plays, Down moves from the channel lane to the film below it before
        // the last OK.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(203L), played.map { it.id }) // US: NFL Network
        assertEquals(listOf(1003L), opened.map { it.id }) // Net Gains (2016)
    }

    @Test fun aSettingsSwitchIsSavedAndReadBack() {
        // PhoneHopperLink is built on an empty HopperStore and world; SettingsModel takes one, but
        // this test never uses it.
        val phone = PhoneHopperLink(HopperStore(null, {}), { HopperWorld() }, { null }, { "" })
        // Each enum takes its first entry and each text is empty or fixed; none of these is read,
        // as the test checks only the saved switch.
        val model = SettingsModel(
            onSection = {}, onSearch = {}, account = "demo", startOn = StartOn.entries[0], onCycleStartOn = {},
            spoilers = Spoilers.entries[0], onCycleSpoilers = {}, teams = 0, onPickTeams = {}, leaguesShown = "",
            onLeagues = {}, f1Driver = null, onF1Driver = {}, hopperSlots = "0", onHopperSlots = {},
            nudgeMode = NudgeMode.entries[0], onCycleNudges = {}, tickerMode = TickerMode.OFF, onCycleTicker = {},
            ordered = false, onToggleOrder = {}, countries = null, onCountries = {}, localChannels = null,
            onLocalChannels = {}, channelNames = "", onChannelNames = {}, hiddenGroups = 0, onShowGroups = {},
            allLanguages = false, onToggleLanguages = {}, versionPrefs = VersionPrefs(), onVersionPrefs = {},
            phone = phone, onDisconnect = {}, onShowMeHow = {}, guideOpen = false, onSignOut = {}, onRestartApp = {},
            playerIdentity = "", onPlayerIdentity = { "" }, howTos = "", onHowTos = {}, sendLogs = SendStatus.Idle,
            onSendLogs = {}, channelsAgo = "", moviesAgo = "", showsAgo = "", overnight = "", refreshing = false,
            onRefresh = {},
        )
        activity.setContent { SettingsScreen(model, SettingsNav(), onBack = {}) }
        settle()
        // Down the rail to Subtitles & audio, Right into its pane, Down to the SDH switch, OK.
        repeat(4) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The switch is checked both as the raw "subs_sdh" key in the UI profile and as loaded by
        // TrackPrefsStore, so both readers see the change.
        assertTrue(Profiles.ui(app).getBoolean("subs_sdh", false))
        assertTrue(TrackPrefsStore.load(app).sdh)
    }
}
