/*
 * Robolectric tests of AppViewModel against StandIn.shared. They cover the scores loop, a refused
 * login, hopper, favourites and hidden leagues persisting into a freshly built model, sign-out
 * cleanup and booking of the nightly work. Each test first clears the Profiles prefs and the saved
 * account. Every model built through model() is recorded, so stop can cancel its viewModelScope
 * after the test.
 */
package com.taldeno.gameday

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.taldeno.gameday.data.Account
import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.ui.startProcess
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn

@RunWith(RobolectricTestRunner::class)
class AppModelsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val models = mutableListOf<AppViewModel>()

    private fun model(creds: Creds? = null): AppViewModel {
        // Saved to the account store before the model is constructed.
        creds?.let { Account.store(app).save(it) }
        return AppViewModel(app).also { models += it }
    }

    private fun signedIn(pass: String = StandIn.shared.pass) =
        model(Creds(StandIn.shared.url, StandIn.shared.user, pass))

    /** Runs the main looper until [done], as the app's loops post back to it. */
    private fun waitFor(what: String, seconds: Int = 60, done: () -> Boolean) {
        // The deadline check throws with a message naming what was awaited. Each pass idles the
        // main looper so posted work runs, then sleeps 20 ms so background threads can progress.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what after $seconds s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Profiles keeps its prefs for the process, so each test starts them empty. */
    @Before fun clean() {
        startProcess()
        Profiles.main(app).edit().clear().commit()
        Account.store(app).clear()
    }

    @After fun stop() = models.forEach { it.viewModelScope.cancel() }

    @Test fun scoresLoopFillsAndSavesTheHomeRows() {
        val vm = signedIn()
        // Allowed 90 s, since the rows need the scores loop's first fetch.
        waitFor("games on the home rows", 90) { vm.state.value.rows.any { it.games.isNotEmpty() } }
        waitFor("snapshot") { File(app.filesDir, "home.json").exists() }
        // The saved snapshot's row titles must match the live rows' titles, and !! fails the test
        // when load returns null.
        assertEquals(vm.state.value.rows.map { it.title }, HomeSnapshot.load(File(app.filesDir, "home.json"))!!.first.map { it.title })
    }

    @Test fun aProviderThatRefusesLeavesTheListEmpty() {
        val vm = signedIn(pass = "wrong")
        // runBlocking waits for the suspend refresh on the test thread.
        runBlocking { vm.refreshChannels() }
        assertFalse(vm.state.value.channelsLoaded)
        assertFalse(File(app.filesDir, "channels.tsv").exists())
    }

    @Test fun hopperFavouritesAndLeaguesAreKeptAcrossModels() {
        val vm = model()
        // true means the slot was added; the later toggle on the second model returns false as it
        // takes the slot off.
        assertEquals(true, vm.hopperToggle(Slot.channel(101, "Sky Sports")))
        vm.toggleFavorite("NFL:12")
        vm.liveTv.toggleFavorite(101)
        val league = vm.state.value.leagues.first()
        vm.toggleLeague(league)

        // A second model over the same app storage, so every assertion below checks what the first
        // one persisted.
        val again = model()
        assertEquals(listOf("channel:101"), again.hopper.state.value.slots.map { it.key })
        assertEquals(setOf("NFL:12"), again.state.value.favorites)
        assertEquals(listOf(101L), again.liveTv.state.value.favorites)
        // Compares membership rather than a fixed value, so the check holds whichever way the
        // toggle moved that league.
        assertEquals(league in vm.state.value.hidden, league in again.state.value.hidden)
        // A second toggle takes the slot off again.
        assertEquals(false, again.hopperToggle(Slot.channel(101, "Sky Sports")))
    }

    @Test fun signOutForgetsTheAccountAndClearsTheCaches() {
        val vm = signedIn()
        // Placeholder files that signOut must delete.
        File(app.filesDir, "channels.tsv").writeText("x")
        File(app.cacheDir, "vod_MOVIE_categories.tsv").writeText("x")
        runBlocking { vm.signOut() }
        assertNull(Account.store(app).load())
        assertFalse(File(app.filesDir, "channels.tsv").exists())
        assertFalse(File(app.cacheDir, "vod_MOVIE_categories.tsv").exists())
    }

    @Test fun startingTheModelBooksTheNightlyRefresh() {
        model()
        waitFor("nightly booking") {
            // get blocks on the future returned by getWorkInfosForUniqueWork.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(NightlyWork.NAME).get().isNotEmpty()
        }
    }
}
