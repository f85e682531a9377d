/*
 * Builds a right-hand TV side panel in Compose from three stacked parts: a sliding strip of game
 * cards, a row of recovery tiles (with an optional back-to-live button above it), and the stream
 * list of whichever game the strip has focused. Focusing a card only changes the remembered open
 * game id, which picks the streams shown; pressing a card or a stream calls back to play. Every
 * focusable part has its own FocusRequester, and focusProperties wire D-pad moves between the
 * parts, with Cancel at each edge. A coroutine watches whether focus is anywhere inside the panel
 * and, when it is not, walks PanelFocus.order to put focus back on the first target that accepts
 * it. Focused surfaces are filled with Palette.text and draw their content in Palette.bg, so the
 * translucent tints below exist in pairs for resting and focused states.
 */
package com.taldeno.gameday.ui

import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.catchup.KickoffOption
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.unit.em
import com.taldeno.gameday.match.StreamOption
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.tv.material3.Border
import com.taldeno.gameday.hopper.Excitement
import com.taldeno.gameday.hopper.Heat
import com.taldeno.gameday.match.GameState
import androidx.compose.foundation.layout.widthIn
import androidx.tv.material3.LocalContentColor
import com.taldeno.gameday.match.Team
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.TextUnit

// The side panel: the game strip, the recovery tiles, and the streams of the
// game being looked at.

private const val FIXES_DIM = 0.38f

/**
 * Fixed width of the panel column; the weighted Spacer before it in the outer Row pushes it
 * against the right edge.
 */
private val PANEL_WIDTH = 440.dp
private val PANEL_FILL = Color(0xF50E0F11)      // near-solid

/**
 * CARD_WIDTH plus CARD_GAP (123dp) is the step the strip slides for each card it scrolls past.
 */
private val CARD_WIDTH = 116.dp
private val CARD_HEIGHT = 89.dp
private val CARD_GAP = 7.dp
/**
 * Shared by the back-to-live button and every recovery tile, so the two rows line up in height.
 */
private val TILE_HEIGHT = 36.dp
private val ROW_HEIGHT = 41.dp

/**
 * Secondary text colour for content drawn on a focused (paper-filled) surface, used where
 * Palette.paper72 is used at rest.
 */
private val INK72 = Palette.bg.copy(alpha = 0.72f)
/**
 * Faint wash behind the stream row that is currently playing.
 */
private val PAPER06 = Palette.text.copy(alpha = 0.06f)
/**
 * Outline colour for the playing game card and the primary panel button.
 */
private val VOLT55 = Palette.accent.copy(alpha = 0.55f)
/**
 * Error red used in place of Palette.error when the surface under it is focused and therefore
 * light.
 */
private val RED_ON_PAPER = Color(0xFFC2372B)

// One panel on the right: the strip, the recovery tiles and the stream list.
// Moving along the strip previews another game; only pressing plays one.
@Composable
fun SidePanel(
    current: GameView,
    index: Int,
    games: List<GameView>,
    streamNote: (gameId: String, channelId: Long) -> String,
    pinned: (gameId: String) -> Boolean,
    onPickStream: (Int) -> Unit,
    onPlayGame: (GameView, channelId: Long) -> Unit,
    onReload: () -> Unit,
    onMarkBad: () -> Unit,
    onClose: () -> Unit,                       // the one Back inside the panel
    kickoff: KickoffOption? = null,
    kickoffReady: Boolean = false,
    kickoffWanted: Boolean = false,
    onKickoff: () -> Unit = {},
    pinnedId: String? = null,
    onBackToLive: () -> Unit = {},
    canReplay: Boolean = false,
    captionsOn: Boolean? = null,               // null: this stream has no captions to give
    onCaptions: () -> Unit = {},
) {
    // An empty list falls back to the current game alone, so position 0 always exists;
    // gameFocus[0] and shown[0] below rely on that, and position 0 is treated throughout as the
    // game playing.
    val shown = games.ifEmpty { listOf(current) }
    // Passed to the strip as the per-card predicate that becomes GameCard's hidden flag.
    val hideScore = LocalHideScore.current
    val kickoffOn = kickoff != null
    val pinnedOn = pinnedId != null
    // The back-to-live button appears for a pinned recording or whenever a replay is possible.
    val replayOn = pinnedOn || canReplay

    // The strip opens on the game being watched; moving along it previews another.
    var openId by remember { mutableStateOf(current.game.id) }
    // Position of the previewed game in the strip; if its id is no longer in the list, this falls
    // back to 0, the game playing.
    val at = shown.indexOfFirst { it.game.id == openId }.takeIf { it >= 0 } ?: 0
    // At position 0 the panel reads `current` itself rather than the list entry.
    val gv = if (at == 0) current else shown[at]
    // Whether the recovery tiles apply at this strip position; when false they are dimmed to
    // FIXES_DIM, made unfocusable, and a hint line is shown under them.
    val fixesAct = PanelFocus.fixesOn(at)

    val streams = gv.streams

    // Recomputed only when the previewed game or its stream list changes, calling streamNote once
    // per stream with its channel id; a new streamNote lambda alone does not refresh the notes.
    val notes = remember(gv.game.id, streams) {
        streams.map { streamNote(gv.game.id, it.channel.id) }
    }

    // only the game playing has a stream playing
    val playing = if (at == 0) index else -1
    val rows = streams.size
    // The stream row focus should land on when it enters the list, chosen by PanelFocus from the
    // playing index (-1 for a previewed game), the notes and the row count.
    val openRow = PanelFocus.openRow(playing, notes, rows)
    // Only the tiles that exist: pinned state, a kickoff option and captions availability each
    // decide whether a tile is listed.
    val tiles = PanelFocus.tiles(pinnedOn, kickoffOn, captionsOn != null)
    // One requester per card, rebuilt when the number of games changes so indexes keep matching
    // cards.
    val gameFocus = remember(shown.size) { List(shown.size) { FocusRequester() } }
    // Sized for every tile kind, but indexed by a tile's position in `tiles`, so tileFocus[0] is
    // always the first tile actually shown.
    val tileFocus = remember { List(PanelFocus.Tile.entries.size) { FocusRequester() } }
    // Requester for the back-to-live button.
    val lightTile = remember { FocusRequester() }
    // Fresh requesters whenever the previewed game or its stream count changes, one per row, so
    // index n always belongs to the row now drawn at n.
    val streamFocus = remember(gv.game.id, streams.size) { List(rows) { FocusRequester() } }
    // Does focus sit anywhere in this panel? See the collector below.
    var inside by remember { mutableStateOf(false) }

    // read fresh each time: the order follows the tiles that exist, the open row
    // the stream being played, both of which move during a visit
    val order by rememberUpdatedState(PanelFocus.order(replayOn && fixesAct, openRow))
    // These wrappers let the long-lived coroutine below read the latest values without restarting
    // when they change.
    val streamRow by rememberUpdatedState(openRow)
    val rowFocus by rememberUpdatedState(streamFocus)
    // getOrNull yields null rather than throwing if `at` has no card requester; the loop below
    // skips null targets.
    val card by rememberUpdatedState(gameFocus.getOrNull(at))

    // Whenever focus isn't in the panel (on open, or after what held it went away),
    // put it on the first target there is.
    LaunchedEffect(Unit) {
        // snapshotFlow emits each time `inside` changes; only a change to false (and the initial
        // false on open) triggers the refocus.
        snapshotFlow { inside }.collect { now ->
            if (now) return@collect
            // Runs in a child coroutine so the collector keeps receiving; it checks `inside` again
            // because focus may have arrived by the time this runs.
            launch {
                if (inside) return@launch
                // Tries targets in PanelFocus.order, skipping missing ones (no stream rows, no
                // card), and stops at the first requestFocus that does not throw; Compose throws
                // when a requester is not attached to any node, for example the live button when
                // it is not shown.
                for (target in order) {
                    val requester = when (target) {
                        PanelFocus.Target.LIVE -> lightTile
                        PanelFocus.Target.STREAM -> rowFocus.getOrNull(streamRow)
                        PanelFocus.Target.CARD -> card
                    } ?: continue
                    if (runCatching { requester.requestFocus() }.isSuccess) break
                }
            }
        }
    }

    // The weighted Spacer takes all width left of the panel, so the panel sits flush right over
    // whatever is behind it.
    Row(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.weight(1f))
        // The fill and hairline are drawn before the padding, so they cover the whole panel; the
        // line runs the full height at x = 0, its left edge.
        Column(
            modifier = Modifier
                .width(PANEL_WIDTH)
                .fillMaxHeight()
                .background(PANEL_FILL)
                .drawBehind {
                    // hairline, not a slab
                    drawLine(
                        Palette.hairline,
                        Offset.Zero,
                        Offset(0f, size.height),
                        1.dp.toPx(),
                    )
                }
                .padding(start = 20.dp, top = 27.dp, bottom = 27.dp)
                // Back closes the panel from anywhere in it
                .closeOnBack(onClose)
                .onFocusChanged { inside = it.hasFocus },
        ) {
            // Shared inset for everything except the strip; the column has no end padding, so the
            // strip alone runs to the panel's right edge, where its fade is drawn.
            val inset = Modifier.padding(start = 4.dp, end = 48.dp)
            Kicker(
                "Games · ${shown.size}",
                inset,
            ) {
                // Trailing hint beside the heading that the strip moves left and right.
                Tag("◀ ▶", 8.sp)
            }
            Spacer(Modifier.height(3.dp))

            // Cards get their hidden flag from hideScore, their replaying flag from matching
            // pinnedId, and their pin mark from `pinned`.
            GameStripRow(
                games = shown,
                cardFocusRequesters = gameFocus,
                isFeatured = hideScore,
                openGameId = pinnedId,
                isAnnounced = pinned,
                focusRequesterForBand = { i ->
                    // the game playing goes down into its fixes, a previewed one into its streams
                    when {
                        // From a card where the tiles do not apply, Down goes to its first stream,
                        // or nowhere if it has none; otherwise to the live button when it exists,
                        // else to the first tile.
                        !PanelFocus.fixesOn(i) -> streamFocus.firstOrNull() ?: FocusRequester.Cancel
                        replayOn -> lightTile
                        else -> tileFocus[0]
                    }
                },
                onCardFocused = { i -> openId = shown[i].game.id },
                onCardSelected = { i ->
                    onClose()
                    // -1: no stream picked, so its best one plays
                    onPlayGame(shown[i], -1L)
                },
            )

            Spacer(Modifier.height(8.dp))

            // Dims the live button and tiles together while previewing a game they do not act on.
            val dimmer = Modifier.alpha(if (fixesAct) 1f else FIXES_DIM)
            if (replayOn) {
                // Shown only while replayOn holds.
                PanelButton(
                    onClick = onBackToLive,
                    modifier = inset
                        .then(dimmer)
                        .fillMaxWidth()
                        .height(TILE_HEIGHT)
                        .focusRequester(lightTile)
                        .focusProperties {
                            // Unfocusable while previewing, so D-pad moves pass over it.
                            canFocus = fixesAct
                            // Up goes to the playing game's card at position 0, not to whichever
                            // card was last previewed.
                            up = gameFocus[0]
                            down = tileFocus[0]
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        },
                    primary = true,
                ) { focused ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dot turns bg-coloured when focused, because the focused fill is the
                        // text colour.
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(if (focused) Palette.bg else Palette.live),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Back to live",
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Medium,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // The trailing hint names what the button leaves: a pinned recording, or a
                        // delayed view of the game.
                        Text(
                            if (pinnedOn) "  ·  leave the recording" else "  ·  catch up to the game",
                            color = if (focused) INK72 else Palette.paper72,
                            fontSize = 10.5.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Spacer only when the live button exists, so the tiles sit right under the strip
                // otherwise.
                Spacer(Modifier.height(6.dp))
            }
            // Each tile takes weight(1f), so however many exist they share the row equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = inset
                    .then(dimmer)
                    .fillMaxWidth(),
            ) {
                // The click handler is picked from the tile kind, while the requester comes from
                // the position `i`.
                tiles.forEachIndexed { i, tile ->
                    val press: () -> Unit = when (tile) {
                        PanelFocus.Tile.RELOAD -> onReload
                        PanelFocus.Tile.BAD -> onMarkBad
                        PanelFocus.Tile.KICKOFF -> onKickoff
                        PanelFocus.Tile.CAPTIONS -> onCaptions
                    }
                    PanelButton(
                        onClick = press,
                        modifier = Modifier
                            .weight(1f)
                            .height(TILE_HEIGHT)
                            // up to the live button or the card, down into the streams;
                            // the ends of the line go nowhere
                            .focusRequester(tileFocus[i])
                            .focusProperties {
                                canFocus = fixesAct
                                // Up goes to the live button when it is shown, else to the playing
                                // game's card.
                                up = if (replayOn) lightTile else gameFocus[0]
                                // Down always enters the stream list at its first row, or goes
                                // nowhere if the list is empty.
                                down = streamFocus.firstOrNull() ?: FocusRequester.Cancel
                                if (i == 0) left = FocusRequester.Cancel
                                if (i == tiles.lastIndex) right = FocusRequester.Cancel
                            },
                    ) { focused ->
                        FixTile(
                            tile = tile,
                            focused = focused,
                            kickoff = kickoff,
                            afterStart = kickoffReady,
                            live = kickoffWanted,
                            captionsOn = captionsOn == true,
                        )
                    }
                }
            }

            // The hint names shown[0], the game playing, so the viewer knows whose stream the
            // dimmed tiles would fix.
            if (!fixesAct) {
                Text(
                    "These fix the game playing, ${shown[0].game.headline()}. " +
                        "Down skips them; OK on a card plays its best stream.",
                    color = Palette.dim,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = inset.padding(start = 2.dp, top = 4.dp),
                )
            }

            // Heading with the previewed game's headline and its stream count; the slightly larger
            // padding while previewing makes up for the hint line above.
            Kicker(
                "Streams · ${gv.game.headline()} · $rows",
                inset.padding(
                    start = 12.dp,
                    top = if (fixesAct) 10.dp else 11.dp,
                    bottom = if (fixesAct) 3.dp else 4.dp,
                ),
            )

            // keyed on the game, so each game's list scrolls on its own
            key(gv.game.id) {
                // Takes all remaining height and scrolls when the rows exceed it.
                Column(
                    modifier = inset
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Notes are looked up by index with getOrNull, so a row has no note if the
                    // notes list is shorter.
                    streams.forEachIndexed { n, opt ->
                        val note = notes.getOrNull(n)
                        // For a previewed game `playing` is -1, so no row is marked; pressing a
                        // row switches stream by index on the game playing, or plays the previewed
                        // game on that row's channel id.
                        StreamRow(
                            label = opt.label,
                            category = opt.channel.category,
                            note = note,
                            playing = n == playing,   // the stream it's playing, not the cursor
                            onClick = {
                                // the game playing switches stream; a previewed game plays on this one
                                if (at == 0) onPickStream(n) else onPlayGame(gv, opt.channel.id)
                            },
                            modifier = Modifier
                                .focusRequester(streamFocus[n])
                                .focusProperties {
                                    // Left and Right are blocked so sideways presses cannot leave
                                    // the list.
                                    left = FocusRequester.Cancel
                                    right = FocusRequester.Cancel
                                    // up: the recovery tiles on the game playing, the card
                                    // being previewed otherwise
                                    if (n == 0) {
                                        // Only the first row sets Up; PanelFocus.upFromStreams
                                        // decides between the first tile and the card now
                                        // previewed.
                                        up = if (PanelFocus.upFromStreams(at) == PanelFocus.Up.FIXES) {
                                            tileFocus[0]
                                        } else {
                                            gameFocus[at]
                                        }
                                    }
                                    // The last row's Down is cancelled, so focus does not fall out
                                    // of the bottom of the list.
                                    if (n == streams.lastIndex) down = FocusRequester.Cancel
                                },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Plain accessors; reading `value` during composition subscribes the caller to that state.
 */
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
    // PanelFocus decides the direction kind from the card position, whether the live row is shown
    // and that card's stream count; the when below maps it to a requester.
    val down = PanelFocus.downFromCard(
        at = index,
        showLive = anchoredCard,
        streams = liveMatches[index].streams.size,
    )
    val down1: FocusRequester? = when (down) {
        PanelFocus.Down.FIXES -> fixRequesters[0]
        PanelFocus.Down.LIVE -> liveScoreRequester
        PanelFocus.Down.STREAMS -> streamRequesters.firstOrNull()
        PanelFocus.Down.NONE -> null
    }
    // A missing stream requester or NONE both end as Cancel, so Down from the card does nothing
    // rather than letting focus search freely.
    val fallback = down1 ?: FocusRequester.Cancel
    return fallback
}

/**
 * Slot 0 refreshes instead of playing; any other slot plays liveMatches at that same index with no
 * stream chosen, e.g. slot 2 plays liveMatches[2].
 */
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
    // The card is focusable only when anchoredCard is true.
    p.canFocus = anchoredCard
    // Up goes to the first chip unless card tabs are shown, then to the LIVE row.
    p.up = when {
        !hasCardTabs -> selectionChipsRequesters[0]
        else -> liveScoreRequester
    }
    // Down enters the first fix requester, or is cancelled when there are none.
    val target = fixRequesters.firstOrNull()
    val s = target ?: FocusRequester.Cancel
    p.down = s
    // Left/right stop at the ends of the card row.
    if (cardIndex == 0) {
        p.left = FocusRequester.Cancel
    }

    if (cardIndex == liveMatches.lastIndex) {
        p.right = FocusRequester.Cancel
    }
}

/**
 * Slot 0 asks for a refresh of the card at cardIndex; any other slot plays that card on the given
 * stream's channel id.
 */
private fun onStreamClick(
    streamSlot: Int,
    onRefresh: (Int) -> Unit,
    cardIndex: Int,
    onPlay: (GameView, Long) -> Unit,
    card: GameView,
    stream: StreamOption,
) {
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
    // The heading takes weight(1f) and ellipsizes on one line, so a long title never pushes the
    // trailing content out.
    val row = Modifier.fillMaxWidth()
    val alignment = Alignment.CenterVertically
    Row(
        modifier = modifier.then(row),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = alignment,
    ) {
        val uppercase = text.uppercase()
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
        if (trailing1 != null) {
            // The gap and trailing row exist only when trailing content was given.
            Spacer(Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = alignment,
            ) { trailing1() }
        }
    }
}

/**
 * Slides a row of fixed-size game cards under a clipped, right-fading window; the slide offset
 * follows the index PanelFocus.stripStart chooses each time a card gains focus, and each card's
 * focus moves go to its neighbours, with Down supplied by the caller.
 */
@Composable
private fun GameStripRow(
    games: List<GameView>,
    cardFocusRequesters: List<FocusRequester>,
    isFeatured: (GameView) -> Boolean,
    openGameId: String?,
    isAnnounced: (String) -> Boolean,
    focusRequesterForBand: (Int) -> FocusRequester,
    onCardFocused: (Int) -> Unit,
    onCardSelected: (Int) -> Unit,
) {
    // Index of the card the strip is scrolled to; starts at the first card.
    var stripIndex by remember { mutableIntStateOf(0) }
    // Despite its name this is a Dp offset: stripIndex × 123dp, e.g. index 2 slides 246dp, eased
    // over 150ms.
    val sliceFraction by animateDpAsState(
        targetValue = (CARD_WIDTH + CARD_GAP) * stripIndex,
        animationSpec = tween(150),
        label = "strip",
    )
    // Draws the cards, then masks them with DstIn so the gradient's alpha becomes theirs: opaque
    // up to 71dp from the right edge, 25% at 16dp, clear at the edge. For a 420dp width the stops
    // fall at 349/420 ≈ 0.83 and 404/420 ≈ 0.96; the coerceIn calls keep both stops in 0..1 and in
    // order on very narrow widths.
    val fadeRight = remember<ContentDrawScope.() -> Unit> {
        {
            drawContent()
            val w = size.width
            val stop0 = (w - 71.dp.toPx()) / w  // fully opaque until here
            val stop1 = (w - 16.dp.toPx()) / w    // mostly faded here
            drawRect(
                Brush.horizontalGradient(
                    0f to Color.Black,
                    stop0.coerceIn(0f, 1f) to Color.Black,
                    stop1.coerceIn(stop0.coerceIn(0f, 1f), 1f) to Color.Black.copy(alpha = 0.25f),
                    1f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }
    }

    // Offscreen compositing makes DstIn blend against the cards only, not against the panel drawn
    // behind them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()                                          // cards outside the row are clipped
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent(fadeRight)                              // fade cards out toward the right edge
            .padding(vertical = 3.dp)
    ) {
        // Reading the animated value inside the offset lambda moves the row during placement,
        // without recomposing it each animation frame.
        val animateSlide: Density.() -> IntOffset = { IntOffset(-sliceFraction.roundToPx(), 0) }
        // Unbounded width lets the row lay out all cards beyond the box's width, so cards past the
        // edge exist to be scrolled in and are clipped.
        Row(
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .offset(animateSlide)
                .padding(start = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed by game id so each card's remembered state follows its game if the list
            // reorders.
            games.forEachIndexed { index, game ->
                key(game.game.id) {
                    // Position 0 is passed as GameCard's playing flag.
                    val color = index == 0
                    val defaultOpen = isFeatured(game)
                    // The card whose id equals openGameId is passed as replaying, which hides its
                    // score and heat chip.
                    val open = game.game.id == openGameId
                    val clickedColor = isAnnounced(game.game.id)
                    val selectGame = remember(index, onCardSelected) { { onCardSelected(index) } }
                    // On gaining focus the card reports its index, which changes the previewed
                    // game, and asks PanelFocus for the new scroll index given the old one and the
                    // list size.
                    val cardLayout = remember(index, games, onCardFocused) {
                        { focusState: FocusState ->
                            if (focusState.isFocused) {
                                onCardFocused(index)
                                stripIndex = PanelFocus.stripStart(stripIndex, index, games.size)
                            }
                        }
                    }
                    // Up is cancelled because the strip is the top of the panel; Left and Right
                    // step to the neighbouring card and stop at either end.
                    val focusedStyle = remember<FocusProperties.() -> Unit>(
                        index,
                        cardFocusRequesters,
                        games,
                        focusRequesterForBand
                    ) {
                        {
                            up = FocusRequester.Cancel
                            left = when {
                                index == 0 -> FocusRequester.Cancel
                                else -> cardFocusRequesters[index - 1]
                            }
                            right = when {
                                index == games.lastIndex -> FocusRequester.Cancel
                                else -> cardFocusRequesters[index + 1]
                            }
                            down = focusRequesterForBand(index)
                        }
                    }
                    GameCard(
                        game,
                        color,
                        defaultOpen,
                        open,
                        clickedColor,
                        selectGame,
                        Modifier
                            .focusRequester(cardFocusRequesters[index])
                            .onFocusChanged(cardLayout)
                            .focusProperties(focusedStyle)
                    )
                }
            }
        }
    }
}





/**
 * Wraps the TV Surface with the panel's colour inversion: focused or pressed, the fill becomes
 * Palette.text and content Palette.bg. It tracks focus itself and passes it to the content so
 * children can switch to their focused tints; a given border is removed while focused.
 */
@Composable
private fun PanelSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: RoundedCornerShape,
    containerColor: Color,
    focusedScale: Float,
    border: Border? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = containerColor,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
            pressedContainerColor = Palette.text,
            pressedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = focusedScale),
        border = ClickableSurfaceDefaults.border(
            border = border ?: Border.None,
            // Focus does not add a border; it is signalled by the colours.
            focusedBorder = Border.None,
        ),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused },
    ) {
        content(focused)
    }
}

/**
 * Fixed-size card for one game: a header with league or event label, an optional star or pin mark
 * and a PLAYING tag or live dot; a body of two team lines or a headline; and a bottom detail line
 * with at most one heat chip. Scores go through PanelFocus.cardScore, told to hide them when the
 * game is hidden or replaying.
 */
@Composable
private fun GameCard(
    view: GameView,
    playing: Boolean,
    hidden: Boolean,
    replaying: Boolean,
    pinned: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val g = view.game
    // The same shape goes to the surface and the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(9.dp)
    PanelSurface(
        onClick = onClick,
        // Fixed-size cell.
        modifier = modifier.width(CARD_WIDTH).height(CARD_HEIGHT),
        shape = shape,
        containerColor = if (playing) Palette.cardFocused else Palette.card,
        focusedScale = 1.04f,
        border = if (playing) Border(BorderStroke(1.dp, VOLT55), shape = shape) else null,
    ) { active ->
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 9.dp, end = 9.dp, top = 7.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: label with an optional mark, then the playing tag or the live dot.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // An event card shows its own header; other games their league's short name.
                    val label = (if (g.isEventCard) g.eventCard().header else g.league.short)
                        .uppercase()
                    Text(label, modifier = Modifier.weight(1f, fill = false),
                        fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.em,
                        lineHeight = 13.sp,
                        color = if (active) INK72 else Palette.dim,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Only one mark fits: a favourite shows the star even when it is also pinned.
                    val badge = when {
                        view.favorite -> Mark.STAR
                        pinned -> Mark.PIN
                        else -> null
                    }
                    if (badge != null) {
                        Spacer(Modifier.width(4.dp))
                        MarkIcon(badge, Modifier, 10.dp, if (active) INK72 else Palette.paper72)
                    }
                }
                // The PLAYING tag takes precedence; the live dot shows only on a live game that is
                // not playing.
                if (playing) Tag("PLAYING", 8.sp, active)
                else if (g.state == GameState.LIVE) Box(
                    Modifier.size(6.dp).clip(CircleShape).background(if (active) Palette.bg else Palette.live),
                )
            }

            // Body: both teams with their scores, or a headline when there are no teams to show.
            if (!g.isEventCard && (g.away != null || g.home != null)) {
                // The team lines are used only for non-event games with at least one team; a
                // missing team is shown as "TBD" by TeamLine.
                TeamLine(g.away, PanelFocus.cardScore(g.awayScore, g.state, hidden || replaying), if (active) INK72 else Palette.dim)
                TeamLine(g.home, PanelFocus.cardScore(g.homeScore, g.state, hidden || replaying), if (active) INK72 else Palette.dim)
            } else {
                Text(if (g.isEventCard) g.eventCard().title else g.headline(),
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 3.dp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Pushes the detail row to the bottom of the fixed-height card.
            Spacer(Modifier.weight(1f))
            // Bottom row: the detail line plus at most one heat chip.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // PanelFocus builds the detail text and receives a formatter for a game's start
                // time, turned into local time by localStart.
                val detail = PanelFocus.cardDetail(g, replaying) { localStart(it.start) }
                Text(detail, color = if (active) INK72 else Palette.paper72,
                    fontSize = 10.sp, lineHeight = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    modifier = Modifier.weight(1f))
                // No heat chip while replaying.
                val top = if (replaying) null else Excitement.top(g, hidden)
                // A RED_ZONE heat gets the rising (red) chip style.
                if (top != null) HeatChip(top.label, top.heat == Heat.RED_ZONE, active)
            }
        }
    }
}


/**
 * One team row of fixed 19dp height: badge, optional rank, a name that falls back from a non-blank
 * abbreviation to the short name to "TBD", and the score only when it is non-empty.
 */
@Composable
private fun TeamLine(team: Team?, score: String, color: Color) {
    Row(
        modifier = Modifier.padding(top = 2.dp).height(19.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeamBadge(team, 15.dp)
        Spacer(Modifier.width(5.dp))
        val rank = team?.rank
        if (rank != null) {
            Text(
                rank.toString(),
                modifier = Modifier.padding(end = 2.dp),
                color = color,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A blank abbreviation counts as missing, and a null team shows "TBD".
        Text(
            team?.abbr?.takeIf { it.isNotBlank() } ?: team?.short ?: "TBD",
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (score.isNotEmpty()) {
            // Width is capped at 64dp and ellipsized, so a long score string cannot squeeze the
            // team name away.
            Text(
                score,
                modifier = Modifier.widthIn(max = 64.dp).padding(start = 4.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                // Tabular figures keep score digits aligned.
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Draws the mark and words for one recovery tile kind. Secondary parts use the focus-aware ink,
 * while main words leave their colour unspecified so they inherit the surface's content colour and
 * invert with it.
 */
@Composable
private fun FixTile(
    tile: PanelFocus.Tile,
    focused: Boolean,
    kickoff: KickoffOption?,
    afterStart: Boolean,
    live: Boolean,
    captionsOn: Boolean,
) {
    val ink = if (focused) INK72 else Palette.paper72
    Row(
        modifier = Modifier.padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (tile) {
            PanelFocus.Tile.RELOAD -> {
                MarkIcon(Mark.RELOAD, size = 14.dp)
                TileWords("Reload")
            }
            PanelFocus.Tile.BAD -> {
                Box(Modifier.size(7.dp).clip(CircleShape).background(Palette.error))
                TileWords("Stream is bad")
            }
            // Once afterStart holds, the mark and label use the surface's own content colour at
            // full strength instead of the dimmer ink; the label comes from
            // PanelFocus.kickoffLabel, with the race flag false when there is no kickoff option.
            PanelFocus.Tile.KICKOFF -> {
                RestartMark(
                    markSize = 12.dp,
                    color = if (afterStart) LocalContentColor.current else ink,
                )
                TileWords(
                    PanelFocus.kickoffLabel(kickoff != null && kickoff.race, afterStart, live),
                    if (afterStart) Color.Unspecified else ink,
                )
            }
            // Suffix shows the current state; the caller passes captionsOn == true, and this tile
            // exists only when captions are available.
            PanelFocus.Tile.CAPTIONS -> {
                MarkIcon(Mark.CC, size = 14.dp)
                TileWords("Captions")
                Text(
                    if (captionsOn) " On" else " Off",
                    color = ink,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Label following a tile's mark; the leading 4dp spacer separates it from the mark, and the
 * unspecified default colour inherits the surface's content colour.
 */
@Composable
private fun TileWords(text: String, color: Color = Color.Unspecified) {
    Spacer(Modifier.width(4.dp))
    Text(
        text,
        color = color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}




/**
 * One stream row: label with a PLAYING tag, then a line with the note and channel category. When
 * PanelFocus.isBad judges the note bad, the label dims at rest and the note is drawn in red after
 * a red dot, switching to RED_ON_PAPER when focused.
 */
@Composable
private fun StreamRow(
    label: String,
    category: String,
    note: String?,
    playing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val bad = PanelFocus.isBad(note)
    PanelSurface(
        onClick = onClick,
        modifier = modifier
            .padding(bottom = 2.dp)
            .fillMaxWidth()
            .height(ROW_HEIGHT),
        shape = RoundedCornerShape(8.dp),
        // Resting rows paint nothing; the playing row gets a faint paper wash.
        containerColor = if (playing) PAPER06 else Color.Transparent,
        focusedScale = 1.02f,
    ) { focused ->
        if (playing && !focused) {
            // 2.5dp left stripe in the live colour, inset vertically by 10dp;
            // shown only while the playing row is not focused.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(vertical = 10.dp)
                    .width(2.5.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Palette.live),
            )
        }
        val rowModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Dims the label only while the row is bad and not focused; focused rows keep full
                // contrast on the paper fill.
                val labelColor = if (bad && !focused) Palette.paper72 else Color.Unspecified
                Text(
                    label,
                    Modifier.weight(1f),
                    color = labelColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (playing) {
                    Spacer(Modifier.width(8.dp))
                    Tag("PLAYING", 10.sp, focused)
                }
            }
            val lineColor = if (focused) INK72 else Palette.paper72
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (bad) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Palette.error),
                    )
                    Spacer(Modifier.width(5.dp))
                    // Capitalise the first letter of the note.
                    val cap = note!!.replaceFirstChar { it.uppercase() }
                    Text(
                        cap,
                        color = if (focused) RED_ON_PAPER else Palette.error,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        maxLines = 1,
                    )
                    Text(
                        "  ·  $category",
                        color = lineColor,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    // A note is put before the category, as in "Buffering  ·  <category>"; with no
                    // note the category stands alone.
                    val tail = note?.replaceFirstChar { it.uppercase() }
                    val line = if (tail != null) "$tail  ·  $category" else category
                    Text(
                        line,
                        color = lineColor,
                        fontSize = 11.5.sp,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}



// ────────────────────────────────────────────────────────────
// 共通コンポーネント
// ────────────────────────────────────────────────────────────
@Composable
private fun PanelButton(
    onClick: () -> Unit,
    modifier: Modifier,
    primary: Boolean = false,
    content: @Composable (focused: Boolean) -> Unit
) {
    // Every button has the card fill and a 1.03 focus scale; primary adds the outline, which
    // PanelSurface drops on focus, and content is centred in the full button.
    val shape = RoundedCornerShape(8.dp)
    PanelSurface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        containerColor = Palette.card,
        focusedScale = 1.03f,
        border = if (primary) Border(BorderStroke(1.dp, VOLT55), shape = shape) else null
    ) { f ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content(f) }
    }
}

/**
 * Outlined pill label; strong means it sits on a focused surface, so it uses bg instead of accent.
 */
@Composable
private fun Tag(text: String, size: TextUnit, strong: Boolean = false) {
    // Horizontal padding scales with font size: 8sp gives 4.4dp, 10sp gives 5.5dp.
    val fg = if (strong) Palette.bg else Palette.accent
    Text(
        text,
        modifier = Modifier
            .border(1.dp, fg, RoundedCornerShape(50))
            .padding(horizontal = (size.value * 0.55f).dp, vertical = 0.5.dp),
        color = fg,
        fontSize = size, fontWeight = FontWeight.Bold, letterSpacing = 0.04.em,
        maxLines = 1
    )
}

/**
 * Small pill for a heat label, styled by two flags: rising picks red tones and strong means the
 * card is focused.
 */
@Composable
private fun HeatChip(heat: String, rising: Boolean, strong: Boolean) {
    // Four cases: rising and focused draws red on a light fill; rising alone uses the error tones;
    // focused alone uses bg ink; otherwise paper on a faint paper fill.
    val (bg, fg) = when {
        rising && strong -> RED_ON_PAPER.copy(alpha = 0.12f) to RED_ON_PAPER
        rising -> Palette.error16 to Palette.error
        strong -> Palette.bg.copy(alpha = 0.10f) to Palette.bg
        else -> Palette.paper10 to Palette.text
    }
    Text(
        heat,
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 4.5.dp, vertical = 0.5.dp),
        color = fg,
        fontSize = 8.5.sp, fontWeight = FontWeight.Bold,
        lineHeight = 11.sp, maxLines = 1
    )
}
