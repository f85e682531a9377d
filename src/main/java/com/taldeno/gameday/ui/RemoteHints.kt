package com.taldeno.gameday.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.taldeno.gameday.profiles.Profiles

/**
 * First-run remote control hints, remembered for the life of the process.
 */
internal object RemoteHints {
    /** Null until set; kept for the life of the process. */
    var shown: Boolean? = null
}

/** Only the first few launches explain how to press the remote. */
const val HINT_LAUNCHES = 5

/** Pure logic for the hint schedule: show while launches remain, capping
 *  the stored count at the limit so it never grows unbounded. */
fun remoteHintsDecision(launchesSoFar: Int, limit: Int = HINT_LAUNCHES): Pair<Boolean, Int> {
    // A negative stored count counts as zero. With limit 5: 0 → show, store 1; 4 → show, store 5;
    // 5 → hide, store 5 again.
    val seen = launchesSoFar.coerceAtLeast(0)
    return (seen < limit) to (seen + 1).coerceAtMost(limit)
}

/**
 * Whether to show the remote-control hints.
 * Decided ONCE for the app launch — the counter advances on the first
 * query only, so nothing flickers while the user is navigating.
 */
@Composable
fun showRemoteHints(): Boolean {
    val context = LocalContext.current
    return remember {
        // RemoteHints.shown outlives this composition, so recomposing or re-entering a screen
        // reuses the launch's answer without touching the counter.
        RemoteHints.shown ?: run {
            val prefs = Profiles.ui(context)
            val (show, next) = remoteHintsDecision(prefs.getInt("hint_launches", 0))
            // apply() writes in the background; the in-memory answer is already fixed.
            prefs.edit().putInt("hint_launches", next).apply()
            show.also { RemoteHints.shown = it }
        }
    }
}
