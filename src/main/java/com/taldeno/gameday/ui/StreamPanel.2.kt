package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.match.StreamOption

private fun readText(state: MutableState<String>): String = state.value

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** D-pad Down target from a card; falls back to Cancel when there is nothing to move to. */
private fun focusForCard(
    anchoredCard: Boolean,
    liveMatches: List<GameView>,
    liveScoreRequester: FocusRequester,
    fixRequesters: List<FocusRequester>,
    streamRequesters: List<FocusRequester>,
    index: Int,
): FocusRequester {
    val down = PanelFocus.downFromCard(
        index = index,
        fixRefreshes = anchoredCard,
        streamCount = liveMatches[index].streams.size,
    )
    // firstOrNull keeps an empty stream list from throwing, while the FIXES branch reads index 0
    // directly and so needs at least one fix requester.
    val down1: FocusRequester? = when (down) {
        PanelFocus.Down.FIXES -> fixRequesters[0]
        PanelFocus.Down.LIVE -> liveScoreRequester
        PanelFocus.Down.STREAMS -> streamRequesters.firstOrNull()
        PanelFocus.Down.NONE -> null
    }
    // Cancel keeps focus on the card when there is nothing below, instead of letting the focus
    // search pick a target.
    val fallback = down1 ?: FocusRequester.Cancel
    return fallback
}

private fun runStreamAction(
    onRefresh: () -> Unit,
    onPlay: (GameView, StreamOption?) -> Unit,
    liveMatches: List<GameView>,
    streamSlot: Int,
) {
    if (streamSlot == 0) {
        onRefresh()
        return
    }
    // Slot 0 is the refresh action, so playback only runs for slots from 1 up, and the slot is
    // also used as the index into liveMatches.
    onPlay(liveMatches[streamSlot], /*stream*/null)
}

private fun configureFocus(
    anchoredCard: Boolean,
    hasCardTabs: Boolean,
    liveScoreRequester: FocusRequester,
    selectionChipsRequesters: List<FocusRequester>,
    fixRequesters: List<FocusRequester>,
    cardIndex: Int,
    liveMatches: List<GameView>,
    p: FocusProperties,
) {
    // Only the anchored card takes focus, so D-pad travel into the row lands on that one card.
    p.canFocus = anchoredCard
    // Up goes to the first chip unless card tabs are shown, then to the LIVE row.
    p.up = when {
        // This branch reads index 0 directly, so at least one chip requester must exist whenever
        // card tabs are hidden.
        !hasCardTabs -> selectionChipsRequesters[0]
        else -> liveScoreRequester
    }
    val target = fixRequesters.firstOrNull()
    val s = target ?: FocusRequester.Cancel
    p.down = s
    // Left/right stop at the ends of the card row.
    if (cardIndex == 0) {
        p.left = FocusRequester.Cancel
    }

    // With a single card both checks hold, so left and right are both cancelled.
    if (cardIndex == liveMatches.lastIndex) {
        p.right = FocusRequester.Cancel
    }
}

private fun onStreamClick(
    streamSlot: Int,
    onRefresh: (Int) -> Unit,
    cardIndex: Int,
    onPlay: (GameView, String?) -> Unit,
    card: GameView,
    stream: StreamOption,
) {
    // Slot 0 is the refresh entry, so it refreshes this card's streams instead of playing a
    // channel.
    if (streamSlot == 0) {
        onRefresh(cardIndex)
        return
    }
    onPlay(card, stream.channel.id)
}

// ── Small building blocks ─────────────────────────────────────────────────

@Composable
private fun Kicker(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val row = Modifier.fillMaxWidth()
    val alignment = Alignment.CenterVertically
    Row(
        modifier = modifier.then(row),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = alignment,
    ) {
        val uppercase = text.uppercase()
        // The weight lets the label take the leftover width and ellipsize, so the trailing content
        // keeps its full size.
        val alig = Modifier.weight(1f)
        val dim = Palette.dim
        val encoded = dim
        Text(
            text = uppercase,
            modifier = alig,
            color = encoded,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.12.em,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        val trailing1 = trailing
        // The spacer is added only alongside trailing content, so a plain label gets no stray gap
        // at the end.
        if (trailing1 != null) {
            Spacer(Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = alignment,
            ) { trailing1() }
        }
    }
}
