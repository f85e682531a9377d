package com.taldeno.gameday

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldeno.gameday.diag.CrashHandler
import com.taldeno.gameday.diag.Diagnostics
import com.taldeno.gameday.diag.YagiLog
import com.taldeno.gameday.profiles.ProfileRules
import com.taldeno.gameday.ui.AppNotice
import com.taldeno.gameday.ui.GameDayTheme
import com.taldeno.gameday.ui.Notice
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /** Latest search-open request, collected by App(). */
    val searchRequests = MutableStateFlow<SearchOpen?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Switch to the real theme before super.onCreate().
        setTheme(R.style.Theme_GameDay)
        super.onCreate(savedInstanceState)
        // Record crashes to files in the crash directory.
        CrashHandler.install(Diagnostics.crashDir(this))
        // A restart note: show it only on a fresh launch (intent extras
        // survive later re-creates).
        if (savedInstanceState == null) {
            // A missing extra yields null, so ordinary launches show no notice.
            intent.getStringExtra("restart_note")?.let {
                AppNotice.show(Notice(it), 3500L)
            }
        }
        // On a fresh launch the launching intent may itself be a search;
        // onNewIntent only covers later deliveries.
        if (savedInstanceState == null) searchFrom(intent)
        // A profile-picker restart ask, judged from its timestamp extra and
        // whether the launch came from history.
        val restartChosen = ProfileRules.restartChosen(
            intent.getLongExtra("restart_profile_at", 0L),
            System.currentTimeMillis(),
            intent.flags and android.content.Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0,
        )
        // ProfileGate sits inside LicenceGate, so the profile step and App() come only after the
        // licence gate passes.
        setContent {
            GameDayTheme {
                LicenceGate {
                    ProfileGate(restartChosen) {
                        App(searchRequests)
                    }
                }
            }
        }
    }

    /** Search intents delivered to the running activity reopen search. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this delivery instead of the
        // launching one.
        setIntent(intent)
        searchFrom(intent)
    }

    /** Seed the search gate from a search-shaped intent (pure reading is
     * [SearchIntents]) and log every delivery to YagiLog (shapes only
     * — query LENGTH, never content). */
    private fun searchFrom(intent: Intent?) {
        intent ?: return
        val decision = SearchIntents.read(intent.action, intent.flags)
        if (decision == SearchIntents.Decision.NOT_SEARCH) return
        val raw = intent.getStringExtra(android.app.SearchManager.QUERY)
            ?.trim().orEmpty().take(100)
        YagiLog.i(
            "YagiSearch",
            SearchIntents.logLine(decision, raw.length),
        )
        // A search replayed from recents is still logged but must not reopen search a second time.
        if (decision == SearchIntents.Decision.OLD_FROM_HISTORY) return
        // An empty or blank query opens search with no seed text; the second flag is true exactly
        // when there is nothing to seed.
        searchRequests.value = SearchOpen(raw.ifEmpty { null }, raw.isEmpty())
    }

    // ---- MENU key: undo while an undo notice is showing ----------
    private var menuForUndo = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // SEARCH and VOICE_ASSIST open search; ACTION_UP fires it once.
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH ||
            event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST
        ) {
            // The DOWN event is consumed too, so neither half of the key press reaches the default
            // handling.
            if (event.action == KeyEvent.ACTION_UP) searchRequests.value = SearchOpen(null, true)
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Sample once at press time: a
                // hold that ran the notice out must NOT start firing rollbacks.
                menuForUndo = AppNotice.canUndo
            }
            // Once a press was sampled as undo, its down, repeats and up are all consumed here, so
            // a menu released after the notice expired still counts as that one undo.
            if (menuForUndo) {
                if (event.action == KeyEvent.ACTION_UP) {
                    // Cleared before undo() so the next press must sample canUndo afresh rather
                    // than inherit this one.
                    menuForUndo = false
                    AppNotice.undo()
                }
                return true // consume down, repeats AND up
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Keyboards with a SearchManager hook: the system search usually arrives
     * via onNewIntent; this covers the onSearchRequested path. */
    override fun onSearchRequested(): Boolean {
        searchRequests.value = SearchOpen(null, true)
        return true
    }
}
