package com.taldeno.gameday

import android.app.Activity
import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.taldeno.gameday.profiles.ProfileRules
import com.taldeno.gameday.profiles.Profiles
import com.taldeno.gameday.profiles.ProfilesNav
import com.taldeno.gameday.ui.ProfilesFlow
import com.taldeno.gameday.ui.TrialEndedScreen
import com.taldeno.gameday.ui.refreshPricing
import com.taldeno.gameday.ui.siteCheckOnce
import kotlinx.coroutines.delay

// Search action the voice assistant fires.
private const val ASSISTANT_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION"

private const val RESTART_NOTE = "restart_note"
private const val RESTART_PID = "restart_pid"
private const val RESTART_PROFILE_AT = "restart_profile_at"

// Starts RestartActivity in a new task, passing this process's pid and a note;
// when a profile was just chosen, the time of the choice is passed as well.
fun restartApp(
    activity: android.app.Activity,
    note: String,
    profileChosen: Boolean = false,
) {
    val intent = Intent(activity, RestartActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(RESTART_PID, android.os.Process.myPid())
        .putExtra(RESTART_NOTE, note)
    // The choice time is added only for a chosen profile; otherwise the extra is absent.
    if (profileChosen) intent.putExtra(RESTART_PROFILE_AT, System.currentTimeMillis())
    activity.startActivity(intent)
}

// The content behind the trial: shows the trial-ended page when the licence has
// lapsed, otherwise the content.
@Composable
internal fun LicenceGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Pro.load runs once per entry into composition, before Pro.unlocked and Pro.launched are read
    // below.
    remember {
        Pro.load(context)
        true
    }
    // Site check once per composition entry.
    LaunchedEffect(Unit) { siteCheckOnce(context) }
    // Re-evaluate the trial lock each time the app returns to the foreground.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer =
            androidx.lifecycle.LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_RESUME) Pro.isUnlockedNow()
            }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose or on a lifecycle change keeps a stale lifecycle from
        // calling Pro.isUnlockedNow.
        onDispose { lifecycle.removeObserver(observer) }
    }
    val unlocked by Pro.unlocked
    // Before Pro.launched is set, the content is shown even when unlocked is false.
    val lapsed = Pro.launched && !unlocked
    // While locked and the site time is still unknown, retry the pricing fetch,
    // starting after 10s and doubling the gap up to 300s.
    LaunchedEffect(lapsed) {
        var ms = 10_000L
        // lapsed is the value captured when this effect started; a change in lapsed cancels the
        // loop and starts a new one, so the loop never outlives the lock.
        while (lapsed && !Pro.knowsSiteTime) {
            delay(ms)
            if (!Pro.knowsSiteTime) refreshPricing(context)
            // Gaps run 10s, 20s, 40s, 80s, 160s, then stay at 300s, since 320s is capped.
            ms = (ms * 2).coerceAtMost(300_000L)
        }
    }
    if (lapsed) {
        val onFinish =
            remember(context) {
                {
                    (context as? Activity)?.finish()
                    Unit
                }
            }
        TrialEndedScreen(onFinish)
    } else {
        content()
    }
}

// The profile picker in front of whatever the caller renders; once a profile
// is chosen, the content is shown.
@Composable
internal fun ProfileGate(forChildren: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The child count is read once and kept across recompositions; profiles added later do not
    // change whether the picker shows.
    val childCount = remember { Profiles.space(context).list.size }
    // rememberSaveable keeps a finished choice across recreation, so the picker does not reappear
    // after rotation.
    var ready by rememberSaveable { mutableStateOf(!ProfileRules.showPicker(childCount, forChildren)) }
    if (ready) {
        content()
    } else {
        val choose = remember(context) {
            { chosen: Int ->
                Profiles.choose(context, chosen)
                // ready is set only after Profiles.choose returns, so content never renders before
                // the choice is stored.
                ready = true
            }
        }
        // Sign out: leave by finishing the activity.
        val signOut = remember(context) {
            {
                (context as? Activity)?.finish()
                Unit
            }
        }
        // onBack does nothing, so the picker can be left only by choosing or signing out.
        ProfilesFlow(ProfilesNav.Page.Pick, false, onChoose = choose, onSignOut = signOut, onBack = {})
    }
}

@Composable
private fun ProPromo(onUnlock: () -> Unit, @StringRes res: Int) {
    Text(
        stringResource(res),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .clickable(onClick = onUnlock),
    )
}
