package com.taldeno.gameday.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.remote.HopAnswer
import com.taldeno.gameday.remote.NowPlaying
import com.taldeno.gameday.remote.PhoneApp
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.remote.PhoneLinkState
import com.taldeno.gameday.remote.PhonePlay
import com.taldeno.gameday.remote.PhonePlays
import com.taldeno.gameday.remote.PlayerRoute
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TV side of the phone remote: collects the link state and, while [show] is true,
 * keeps the pairing code shown.
 */
@Composable
fun rememberPhoneLink(
    link: PhoneHopperLink,
    show: Boolean = true,
): PhoneLinkState {
    // The code is shown only while this is in composition with show = true.
    DisposableEffect(link, show) {
        // Both calls use the same captured show, so every showCode(true) is matched by exactly one
        // showCode(false) when show changes or the composable leaves.
        if (show) link.showCode(true)
        onDispose { if (show) link.showCode(false) }
    }
    return link.state.collectAsStateWithLifecycle().value
}

/// Installs the phone's hop and play handlers on `link` while in composition;
/// both run on the main thread against `route`.
@Composable
fun PhoneHops(
    link: PhoneHopperLink,
    route: PlayerRoute,
    noPlayer: (String) -> HopAnswer,
    onHopped: (String) -> Unit,
    app: PhoneApp,
    onPlayed: (PhonePlay) -> Unit,
) {
    // The handlers read the latest callbacks through State instead of being reinstalled.
    val noPlayerState by rememberUpdatedState(noPlayer)
    val onHoppedState by rememberUpdatedState(onHopped)
    val appState by rememberUpdatedState(app)
    val onPlayedState by rememberUpdatedState(onPlayed)
    DisposableEffect(link, route) {
        val main = Handler(Looper.getMainLooper())
        // Runs off the main thread; the route work is marshalled to the main looper and onHopped
        // fires only for an answer with ok set.
        link.onHop = { key -> onMain(main, this) { route.hop(key) { noPlayerState(it) }.also { if (it.ok) onHoppedState(key) } } }
        link.onPlay = { target -> onMain(main, this) { PhonePlays.play(target, route, appState).also { if (it?.ok == true) onPlayedState(target) } } }
        onDispose {
            // Clearing the handlers on dispose keeps the link from calling into a route or
            // callbacks that have left composition.
            link.onHop = null
            link.onPlay = null
        }
    }
}

/// Posts [function] to the main looper and waits up to [HOP_WAIT_MS] for its
/// answer. On timeout or failure the post is skipped if it has not run yet and
/// a refusal is returned instead.
private fun onMain(handler: Handler, scope: DisposableEffectScope, function: () -> HopAnswer?): HopAnswer {
    val future = CompletableFuture<HopAnswer>()
    val cancelled = AtomicBoolean(false)
    // The cancelled flag lets a post that runs after the caller timed out do nothing, so a late
    // hop or play is never applied without an answer reaching the phone.
    handler.post {
        if (cancelled.get()) {
            return@post
        }
        // A throwing handler, or one with no answer, becomes a refusal, so the future still
        // completes and the waiting caller does not sit out the full timeout.
        val result = runCatching(function).getOrNull() ?: HopAnswer.no("Your TV can't switch right now")
        future.complete(result)
    }
    // Blocks the calling thread for up to HOP_WAIT_MS; this must never be called on the main
    // thread, or the post could not run until the wait had already timed out.
    return runCatching { future.get(HOP_WAIT_MS, TimeUnit.MILLISECONDS) }
        .onFailure { cancelled.set(true) }
        .getOrElse { HopAnswer.no("Your TV didn't answer. Try again.") }
}

private const val HOP_WAIT_MS = 3000L

/// A player is on the TV: take the route for whatever is playing now.
@Composable
fun PlayerOnPhone(
    route: PlayerRoute,
    playing: NowPlaying,
    hop: (String) -> HopAnswer,
    item: (HopperItem) -> HopAnswer,
    playAt: ((targetId: String, startAtMs: Long) -> HopAnswer)? = null,
) {
    // A stable identity for attach, playing and detach, so detach only removes this composable's
    // registration, not one made by another caller on the same route.
    val owner = remember { Any() }
    // Attached once per route; the latest lambdas are invoked through State.
    val hop by rememberUpdatedState(hop)
    val item by rememberUpdatedState(item)
    val playAt by rememberUpdatedState(playAt)
    DisposableEffect(route) {
        route.attach(
            owner,
            { hop(it) },
            { item(it) },
            // Without a feed handler the route answers null and the app plays the feed itself.
            if (playAt == null) null else { wall, startAtMs -> playAt!!(wall, startAtMs) },
        )
        onDispose { route.detach(owner) }
    }
    // Restarts whenever playing changes, re-announcing it under the same owner.
    LaunchedEffect(route, playing) { route.playing(owner, playing) }
}

/// The TV-side phone card with the pairing QR. Once a phone connects after the
/// code was shown, the card closes itself and posts a notice.
@Composable
fun PlayerPhoneCard(
    link: PhoneHopperLink?,
    open: Boolean,
    onClose: () -> Unit,
    notify: (Notice) -> Unit,
    modifier: Modifier = Modifier,
    urlSuffix: String = "",
) {
    // Returns before any remember or effect, so a null link never shows the code.
    if (link == null) return
    val state = rememberPhoneLink(link, show = open)
    // Set only after the QR was on screen, so a phone that was already connected when the card
    // opened does not close it at once.
    var sawCode by remember { mutableStateOf(false) }
    LaunchedEffect(open, state) {
        // Closing resets the flag so the next opening must show a code again before a connection
        // counts.
        if (!open) { sawCode = false; return@LaunchedEffect }
        if (state is PhoneLinkState.Pairing) sawCode = true
        // onClose and notify run once per state change; with sawCode still true, a later Connected
        // value for the same open card would fire them again.
        if (state is PhoneLinkState.Connected && sawCode) {
            onClose()
            notify(Notice("Phone connected", NoticeKind.Success))
        }
    }
    // Returned after the effects so they still track closing the card.
    if (!open) return
    Box(
        modifier = modifier.padding(32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.card)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PhoneLinkBody(
                state = state,
                connectedTitle = "Phone connected",
                qrSize = 112.dp,
                urlSuffix = urlSuffix,
            )
            Text("Back to close", color = Palette.dim, fontSize = 13.sp)
        }
    }
}

@Composable
fun PhoneLinkBody(
    state: PhoneLinkState,
    connectedTitle: String,
    qrSize: Dp,
    dark: Boolean = true,
    urlSuffix: String = "",
) {
    when (state) {
        is PhoneLinkState.Pairing ->
            PhoneQr(state.url + urlSuffix, "Phone Buddy", size = qrSize)
        is PhoneLinkState.Connected ->
            PhoneQr(state.url + urlSuffix, connectedTitle, size = qrSize)
        PhoneLinkState.NoNetwork ->
            Text(
                "Phone Buddy: connect the TV to\nyour home Wi-Fi or Ethernet first.",
                color = Palette.text,
                fontSize = 14.sp,
            )
        PhoneLinkState.Off ->
            Text("Phone Buddy", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
