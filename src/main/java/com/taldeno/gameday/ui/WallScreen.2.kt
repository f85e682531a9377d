package com.taldeno.gameday.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.walls.Wall
import com.taldeno.gameday.walls.WallTile
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Shows the wall screen: the background, the header, the scrolling
 * sections and the hint, and runs the effects that keep the focus and the
 * pulse clock up to date.
 */
@Composable
fun WallScreen(
    gv: GameView,
    wall: Wall,
    tileId: Long?,
    onPlay: (WallTile) -> Unit,
    onPin: (WallTile) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)

    val requester = remember { FocusRequester() }
    // An explicit tile id wins over the wall's start tile. If the id is not on the wall, this
    // falls back to the start tile's channel.
    val channelId = (tileId?.let { wall.tileOf(it)?.channel } ?: wall.startTile?.channel)?.id
    val hideScore = LocalHideScore.current(gv)
    // The key of the tile that holds focus.
    val focusedKey = remember { mutableStateOf<String?>(null) }

    // A ticking clock that drives the score pulse, and stops once the
    // last pulse window ends.
    val now = remember { mutableStateOf(Instant.now()) }
    // Only pulse windows still ahead of the current tick count, so once every one has passed this
    // becomes null and the ticking effect stops. Each tick recomputes it, but the key only changes
    // when a later window ends.
    val pulseEnds = wall.all.mapNotNull { it.pulse?.until }.filter { it.isAfter(now.value) }.maxOrNull()
    LaunchedEffect(pulseEnds) {
        // Re-checked against the real clock each second, so the loop ends within about a second of
        // the last window closing, even when the key stays the same.
        while (pulseEnds != null && Instant.now().isBefore(pulseEnds)) {
            delay(1000)
            now.value = Instant.now()
        }
    }

    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        WallBackground(wall.kind)

        Column(
            Modifier.fillMaxSize().padding(start = 48.dp, top = 32.dp, end = 48.dp, bottom = 20.dp),
        ) {
            WallHeader(gv, wall)
            Spacer(Modifier.height(18.dp))

            // Fill the remaining height, and scroll when the sections
            // outgrow it.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Built on every recomposition so each tile sees the latest tick in now, which is
                // what moves the pulse.
                val host = TileHost(
                    targetChannel = channelId,
                    requester = requester,
                    hideScore = hideScore,
                    now = now.value,
                    onPlay = onPlay,
                    onPin = onPin,
                    onFocusTile = { focusedKey.value = it },
                )
                wall.sections.forEach { WallSectionView(it, host) }
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text(wall.hint, color = Palette.dim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    // Asks for focus once, when the screen first enters composition.
    LaunchedEffect(Unit) { requestSoon(requester) }
    // Re-claim focus only when the focused tile is no longer on the wall.
    LaunchedEffect(wall) {
        val held = focusedKey.value
        // A tile that never took focus counts as held. Reclaiming focus then would pull it away
        // from wherever the user is.
        if (held == null || wall.all.any { it.key == held }) return@LaunchedEffect
        requestSoon(requester)
    }
}
