package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.ListItem
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.catchup.RestartItem
import com.taldeno.gameday.data.LiveChannel
import kotlinx.coroutines.delay

@Composable
private fun ChannelPanel(
    channels: List<LiveChannel>,
    current: LiveChannel,
    onChannelClick: (LiveChannel) -> Unit,
    onReloadClick: () -> Unit,
    onRecordingClick: () -> Unit,
    onClose: () -> Unit,
    restartItem: RestartItem? = null,
    replaying: Boolean = false,
    restartQueued: Boolean = false,
    onRestartClick: () -> Unit = {},
    onCatchUpClick: () -> Unit = {},
    isLiveChannel: Boolean = false,
    lastChannel: LiveChannel? = null,
    onGuideClick: () -> Unit = {},
    captionsOn: Boolean? = null,
    onCaptionsClick: () -> Unit = {},
) {
    // The current channel is the default highlight; the list scrolls so it sits a few rows
    // down rather than at the very top.
    val firstRequester = remember { FocusRequester() }
    // Attached to the catch-up row, and only exists on screen while that row is shown.
    val liveRequester = remember { FocusRequester() }
    // When the current channel is not in the list, indexOfFirst gives -1, which is clamped to 0 so
    // the first row is treated as current.
    val currentIndex = channels.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
    // The list opens three rows above the current channel so it has context above it; with current
    // at index 2 the list starts at 0, at index 10 it starts at 7.
    val listState = rememberLazyListState((currentIndex - 3).coerceAtLeast(0), 0)
    // The catch-up row shows while replaying or on a live channel.
    val showCatchUp = replaying || isLiveChannel
    // A right-docked side panel.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // Taking all leftover width pushes the fixed 460dp panel to the right edge.
    Spacer(Modifier.weight(1f))
    // Back dismissal is wrapped around the whole panel, so it applies whichever row holds focus.
    Column(
        closeOnBack(Modifier
            .width(460.dp)
            .fillMaxHeight()
            .background(Palette.panel)
            .padding(24.dp), onClose),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Order matters for focus: this row is first in the column so it is the natural initial
        // target when shown.
        if (showCatchUp) {
            ListItem(
                selected = false,
                onClick = onCatchUpClick,
                modifier = Modifier.focusRequester(liveRequester),
                leadingContent = { Icon(Icons.Filled.SkipNext, contentDescription = null, modifier = Modifier.size(22.dp)) },
                supportingContent = {
                    // Pinned to one line so a long channel title ends in an ellipsis.
                    val prefix = if (replaying) "Leave the recording for " else "Catch up to "
                    Text(prefix + current.title + " live", fontSize = 11.sp, color = Palette.dim, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                headlineContent = { Text("LIVE", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Palette.dim) },
            )
        }
        // Only offered when a previous channel is known; clicking it goes through the same handler
        // as picking a channel from the list.
        if (lastChannel != null) {
            ListItem(
                selected = false,
                onClick = { onChannelClick(lastChannel) },
                headlineContent = { Text("Last channel  ·  ${lastChannel.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text("Go back to the previous channel", fontSize = 11.sp, color = Palette.dim) },
                leadingContent = {
                    AsyncImage(model = lastChannel.icon, contentDescription = null,
                        modifier = Modifier.size(44.dp, 28.dp))
                },
            )
        }
        ListItem(
            selected = false,
            onClick = onGuideClick,
            leadingContent = { Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(22.dp)) },
            headlineContent = { Text("Search channels", fontSize = 14.sp) },
            supportingContent = { Text("Jump to or find a channel", fontSize = 11.sp, color = Palette.dim) },
        )
        // No restart row is shown when there is no restart item.
        restartItem?.let { item ->
            val opt = item.option
            // The three states run from most to least advanced: a ready restart wins over a queued
            // one, and neither means availability is still being checked.
            val status = when {
                item.ready -> "Started ${startLabel(opt.start)}  ·  watch it from the beginning"
                restartQueued -> "Started ${startLabel(opt.start)}  ·  starting as soon as it's ready…"
                else -> "Started ${startLabel(opt.start)}  ·  checking catch-up…"
            }
            ListItem(
                selected = false,
                onClick = onRestartClick,
                headlineContent = { Text("Restart ${opt.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text(status, fontSize = 11.sp, color = Palette.dim, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingContent = { ChannelPanelRestartIcon(item) },
            )
        }
        // A null captionsOn hides the captions row entirely, as opposed to false, which shows it
        // switched off.
        if (captionsOn != null) CaptionsItem(captionsOn, onCaptionsClick)
        ListItem(
            selected = false,
            onClick = onReloadClick,
            headlineContent = { Text("Reload ${current.title}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingContent = { Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(22.dp)) },
            supportingContent = { Text("R", fontSize = 11.sp, color = Palette.dim) },
        )
        // Recording is only offered when not replaying.
        if (!replaying) ListItem(
            selected = false,
            onClick = onRecordingClick,
            leadingContent = { Icon(Icons.Filled.FiberManualRecord, contentDescription = null, modifier = Modifier.size(22.dp)) },
            headlineContent = { Text("Start recording", fontSize = 14.sp) },
            supportingContent = { Text("Covers ±2 hours from now", fontSize = 11.sp, color = Palette.dim) },
        )
        Spacer(Modifier.height(12.dp))
        Text("Channels", color = Palette.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Uses the remembered state so the initial scroll position is only applied on first
        // composition, not on every recomposition.
        LazyColumn(state = listState) {
            // Keys by channel id so rows keep their state when the list changes; duplicate ids in
            // channels would make LazyColumn fail.
            itemsIndexed(channels, key = { _, it -> it.id }) { index, it ->
                ChannelPanelItem(channels, current, currentIndex, firstRequester, onChannelClick, index, it)
            }
        }
    }
    }
    // After a short delay, focus the catch-up row when it shows, otherwise the channel list.
    LaunchedEffect(Unit) {
        // The delay gives the panel a frame to lay out and attach its focus requesters; requesting
        // focus before then can throw, which runCatching swallows so a missed focus never crashes
        // the panel.
        delay(80L)
        // The requester chosen here must match what is composed: liveRequester is only attached
        // when showCatchUp is true, so using it otherwise would target nothing.
        val initialFocus = if (showCatchUp) liveRequester else firstRequester
        runCatching { initialFocus.requestFocus() }
    }
}
