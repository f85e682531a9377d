package com.taldeno.gameday.ui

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

// The side panel: the game strip, the recovery tiles, and the streams of the
// game being looked at.

private const val FIXES_DIM = 0.38f

private val PANEL_WIDTH = 440.dp
private val PANEL_FILL = Color(0xF50E0F11)      // near-solid

private val CARD_WIDTH = 116.dp
private val CARD_HEIGHT = 89.dp
private val CARD_GAP = 7.dp
private val TILE_HEIGHT = 36.dp
private val ROW_HEIGHT = 41.dp

private val INK72 = Palette.bg.copy(alpha = 0.72f)
private val PAPER06 = Palette.text.copy(alpha = 0.06f)
private val VOLT55 = Palette.accent.copy(alpha = 0.55f)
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
    // An empty list still shows the game being watched, so shown is never empty and shown[0] and
    // gameFocus[0] always exist.
    val shown = games.ifEmpty { listOf(current) }
    val hideScore = LocalHideScore.current
    val kickoffOn = kickoff != null
    val pinnedOn = pinnedId != null
    val replayOn = pinnedOn || canReplay

    // The strip opens on the game being watched; moving along it previews another.
    var openId by remember { mutableStateOf(current.game.id) }
    // If the game opened in the strip has dropped out of the list, fall back to index 0, the game
    // playing, rather than showing nothing.
    val at = shown.indexOfFirst { it.game.id == openId }.takeIf { it >= 0 } ?: 0
    // Index 0 shows current itself rather than shown[0]; when games is empty the two are the same,
    // and current carries the live view of the game playing.
    val gv = if (at == 0) current else shown[at]
    val fixesAct = PanelFocus.fixesOn(at)

    val streams = gv.streams

    // Notes are remembered per game and stream list; streamNote is read only when either changes,
    // so a changed note for the same list shows on the next change of game or streams.
    val notes = remember(gv.game.id, streams) {
        streams.map { streamNote(gv.game.id, it.channel.id) }
    }

    // only the game playing has a stream playing
    val playing = if (at == 0) index else -1
    val rows = streams.size
    val openRow = PanelFocus.openRow(playing, notes, rows)
    val tiles = PanelFocus.tiles(pinnedOn, kickoffOn, captionsOn != null)
    // One requester per card, rebuilt when the number of games changes so gameFocus[i] always
    // lines up with shown[i].
    val gameFocus = remember(shown.size) { List(shown.size) { FocusRequester() } }
    val tileFocus = remember { List(PanelFocus.Tile.entries.size) { FocusRequester() } }
    val lightTile = remember { FocusRequester() }
    // Rebuilt per game and stream count, so streamFocus[n] always matches the rows drawn below; it
    // is empty when a game has no streams.
    val streamFocus = remember(gv.game.id, streams.size) { List(rows) { FocusRequester() } }
    // Does focus sit anywhere in this panel? See the collector below.
    var inside by remember { mutableStateOf(false) }

    // read fresh each time: the order follows the tiles that exist, the open row
    // the stream being played, both of which move during a visit
    val order by rememberUpdatedState(PanelFocus.order(replayOn && fixesAct, openRow))
    val streamRow by rememberUpdatedState(openRow)
    val rowFocus by rememberUpdatedState(streamFocus)
    val card by rememberUpdatedState(gameFocus.getOrNull(at))

    // Whenever focus isn't in the panel (on open, or after what held it went away),
    // put it on the first target there is.
    LaunchedEffect(Unit) {
        // Focus is placed only when it has left the panel; entering the panel flips inside to true
        // and the collector does nothing.
        snapshotFlow { inside }.collect { now ->
            if (now) return@collect
            launch {
                // Check again inside the launched job: focus may have landed in the panel between
                // the flow emitting false and this job running, and a second request would pull it
                // away.
                if (inside) return@launch
                // The order is read through rememberUpdatedState, so the job sees the tiles and
                // open row as they are now, not as they were when the effect first started.
                for (target in order) {
                    val requester = when (target) {
                        PanelFocus.Target.LIVE -> lightTile
                        PanelFocus.Target.STREAM -> rowFocus.getOrNull(streamRow)
                        PanelFocus.Target.CARD -> card
                    } ?: continue
                    // A requester whose node is not composed or cannot take focus throws or fails;
                    // that target is skipped and the next one in order is tried, so one missing
                    // target never leaves the panel unfocused.
                    if (runCatching { requester.requestFocus() }.isSuccess) break
                }
            }
        }
    }

    Row(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.weight(1f))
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
            val inset = Modifier.padding(start = 4.dp, end = 48.dp)
            Kicker(
                "Games · ${shown.size}",
                inset,
            ) {
                Tag("◀ ▶", Palette.dim, false)
            }
            Spacer(Modifier.height(3.dp))

            GameStripRow(
                shown = shown,
                gameFocus = gameFocus,
                hideScore = hideScore,
                pinnedId = pinnedId,
                pinned = pinned,
                downFrom = { i ->
                    // the game playing goes down into its fixes, a previewed one into its streams
                    when {
                        // With no streams there is nowhere to go down to, so Cancel keeps focus on
                        // the card rather than letting it fall to some other part of the screen.
                        !PanelFocus.fixesOn(i) -> streamFocus.firstOrNull() ?: FocusRequester.Cancel
                        // The live button sits above the tiles when it is shown, so down goes to
                        // it first; otherwise straight to the first tile.
                        replayOn -> lightTile
                        else -> tileFocus[0]
                    }
                },
                onMoved = { i -> openId = shown[i].game.id },
                onPlay = { i ->
                    onClose()
                    // -1: no stream picked, so its best one plays
                    onPlayGame(shown[i], -1L)
                },
            )

            Spacer(Modifier.height(8.dp))

            // Fixes are dimmed to FIXES_DIM on a previewed game and at full strength on the game
            // playing.
            val dimmer = Modifier.alpha(if (fixesAct) 1f else FIXES_DIM)
            if (replayOn) {
                PanelButton(
                    onClick = onBackToLive,
                    modifier = inset
                        .then(dimmer)
                        .fillMaxWidth()
                        .height(TILE_HEIGHT)
                        .focusRequester(lightTile)
                        .focusProperties {
                            // On a previewed game the fixes stay drawn, dimmed, but cannot take
                            // focus, because they act on the game playing, not the one previewed.
                            canFocus = fixesAct
                            // Up always goes to the first card, the game playing, whichever card
                            // was last looked at.
                            up = gameFocus[0]
                            down = tileFocus[0]
                            // Left and right are cancelled so the one button in its row never
                            // hands focus sideways out of the panel.
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        },
                    ok = true,
                ) { focused ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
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
                        Text(
                            if (pinnedOn) "  ·  leave the recording" else "  ·  catch up to the game",
                            color = if (focused) INK72 else Palette.paper72,
                            fontSize = 10.5.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                modifier = inset
                    .then(dimmer)
                    .fillMaxWidth(),
            ) {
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
                                // Up mirrors the strip's down: to the live button when it is
                                // shown, else the first card.
                                up = if (replayOn) lightTile else gameFocus[0]
                                down = streamFocus.firstOrNull() ?: FocusRequester.Cancel
                                // Only the first tile stops at the left edge and only the last at
                                // the right; tiles between keep the default, which moves along the
                                // row.
                                if (i == 0) left = FocusRequester.Cancel
                                if (i == tiles.lastIndex) right = FocusRequester.Cancel
                            },
                    ) { focused ->
                        FixTile(
                            tile = tile,
                            focused = focused,
                            kickoff = kickoff,
                            kickoffReady = kickoffReady,
                            kickoffWanted = kickoffWanted,
                            captioned = captionsOn == true,
                        )
                    }
                }
            }

            // Shown only while previewing, to say why the dimmed tiles cannot be reached.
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
                Column(
                    modifier = inset
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    streams.forEachIndexed { n, opt ->
                        val note = notes.getOrNull(n)
                        StreamRow(
                            label = opt.label,
                            category = opt.channel.category,
                            note = note,
                            selected = n == playing,   // the stream it's playing, not the cursor
                            onClick = {
                                // the game playing switches stream; a previewed game plays on this one
                                if (at == 0) onPickStream(n) else onPlayGame(gv, opt.channel.id)
                            },
                            modifier = Modifier
                                .focusRequester(streamFocus[n])
                                .focusProperties {
                                    left = FocusRequester.Cancel
                                    right = FocusRequester.Cancel
                                    // up: the recovery tiles on the game playing, the card
                                    // being previewed otherwise
                                    if (n == 0) {
                                        // Only the top row leads up; on the game playing to the
                                        // first tile, otherwise back to the card being previewed,
                                        // since its tiles cannot take focus.
                                        up = if (PanelFocus.upFromStreams(at) == PanelFocus.Up.FIXES) {
                                            tileFocus[0]
                                        } else {
                                            gameFocus[at]
                                        }
                                    }
                                    // The last row cancels down so focus stays in the list rather
                                    // than leaving the panel.
                                    if (n == streams.lastIndex) down = FocusRequester.Cancel
                                },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun GameStripRow(
    shown: List<GameView>,
    gameFocus: List<FocusRequester>,
    hideScore: (GameView) -> Boolean,
    pinnedId: String?,
    pinned: (String) -> Boolean,
    downFrom: (Int) -> FocusRequester,
    onMoved: (Int) -> Unit,
    onPlay: (Int) -> Unit,
) {
    // Safe to index: SidePanel passes a list that is never empty.
    val first = shown[0]

    Card(
        // What you're selecting is a game, not a channel.
        modifier = Modifier
            .fillMaxWidth()
            .height(CARD_HEIGHT)
            .focusRequester(gameFocus[0])
            .onFocusChanged { if (it.isFocused) onMoved(0) }
            .focusProperties { down = downFrom(0) },
        onClick = { onPlay(0) },
        colors = CardDefaults.colors(
            containerColor = Palette.boxz,
            focusedContainerColor = if (pinnedId == first.game.id) Palette.ink else Palette.accent,
            contentColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = CardDefaults.scale(focusedScale = 1f),
        shape = CardDefaults.shape(RoundedCornerShape(6.dp)),
    ) {
        Column(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 7.dp),
        ) {
            // The label changes only when the game playing is the pinned one.
            val hasLabel = pinnedId == first.game.id
            Text(
                // A button says what it does.
                when {
                    hasLabel -> "Broken pick"
                    // With more than one stream the card hints that another can be picked.
                    first.streams.size > 1 -> "Press, or pick another stream"
                    else -> "Press for streams"
                },
                color = if (Palette.cardLabelOnFocus || !hasLabel) Palette.inkDim else Palette.bg,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
                fontFamily = FontFamily.Monospace,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamCrest(first.game.home, size = 24.dp, compact = true)
                Spacer(Modifier.width(6.dp))
                Text(
                    first.game.home.abbr,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (hideScore(first)) "" else first.game.score,
                    color = Palette.noise,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamCrest(first.game.away, size = 24.dp, compact = true)
                Spacer(Modifier.width(6.dp))
                Text(
                    first.game.away.abbr,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${first.streams.size}",
                    color = Palette.noise,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }

    // The other games, to flip through.
    val rest = shown.subList(1, shown.size)
    // The rest starts at index 1, so card i in the row uses gameFocus[i + 1] and reports i + 1 to
    // keep indices in step with shown.
    if (rest.isNotEmpty()) {
        Spacer(Modifier.height(3.dp))
        LazyRow(
            state = rememberLazyListState(),
            horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
            modifier = Modifier.fillMaxWidth(),
        ) {
            itemsIndexed(rest) { i, gv ->
                OtherGameCard(
                    gv = gv,
                    pinned = pinnedId == gv.game.id,
                    hideScore = hideScore(gv),
                    focusRequester = gameFocus[i + 1],
                    downTo = downFrom(i + 1),
                    // focus previews a game; OK plays it
                    onFocused = { onMoved(i + 1) },
                    onClick = { onPlay(i + 1) },
                )
            }
        }
    }
}

@Composable
private fun OtherGameCard(
    gv: GameView,
    pinned: Boolean,
    hideScore: Boolean,
    focusRequester: FocusRequester,
    downTo: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .width(160.dp)
            .height(60.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .focusProperties { down = downTo },
        onClick = onClick,
        colors = CardDefaults.colors(
            containerColor = if (pinned) Palette.paper else Palette.boxzDim,
            focusedContainerColor = if (pinned) Palette.ink else Palette.accent,
            contentColor = if (pinned) Palette.bg else Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = CardDefaults.scale(focusedScale = 1f),
        shape = CardDefaults.shape(RoundedCornerShape(4.dp)),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamCrest(gv.game.away, size = 18.dp, compact = true)
                Spacer(Modifier.width(4.dp))
                Text(
                    gv.game.away.abbr,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    if (hideScore) "" else gv.game.score,
                    color = Palette.noise,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TeamCrest(gv.game.home, size = 18.dp, compact = true)
                Spacer(Modifier.width(4.dp))
                Text(
                    gv.game.home.abbr,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    gv.game.phase,
                    color = Palette.noise,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@Composable
private fun FixTile(
    tile: PanelFocus.Tile,
    focused: Boolean,
    kickoff: KickoffOption?,
    kickoffReady: Boolean,       // there is a gap to catch back to
    kickoffWanted: Boolean,      // pinning has been asked for
    captioned: Boolean,          // captions are on
) {
    // Nothing is drawn for the pin tile when there is no kickoff option, even if the tile was
    // placed.
    if (tile == PanelFocus.Tile.KICKOFF && kickoff == null) return
    val unknown = "?"

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = when (tile) {
                PanelFocus.Tile.RELOAD -> "Reload"
                PanelFocus.Tile.BAD -> "Skip"
                PanelFocus.Tile.KICKOFF -> "Pin"
                PanelFocus.Tile.CAPTIONS -> "Captions"
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Text(
            text = when (tile) {
                PanelFocus.Tile.RELOAD -> "  ·  health"
                PanelFocus.Tile.BAD -> "  ·  skip primary"
                PanelFocus.Tile.KICKOFF -> {
                    // With no kickoff time the tile shows "?" in place of one.
                    val to = kickoff?.let { Time.full(it.kickoffMs) } ?: unknown
                    when {
                        // A gap to catch back to comes first; the pinned text shows only once
                        // pinning was asked for and no gap is ready yet.
                        kickoffReady -> "  ·  rew to $to"
                        !kickoffWanted -> "  ·  find kickoff"
                        else -> "  ·  pinned to $to · ${ready(kickoff)}"
                    }
                }
                PanelFocus.Tile.CAPTIONS -> when {
                    captioned -> "  ·  on · jump to see it"
                    // When there is a gap to catch back to, captions come burned into the picture
                    // and there is no separate kind to switch.
                    kickoffReady -> "  ·  burned in, the only kind"
                    else -> "  ·  off"
                }
            },
            fontFamily = FontFamily.Monospace,
            fontSize = 8.sp,
        )
    }
}

@Composable
private fun StreamRow(
    label: String,
    category: String?,
    note: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT),
        onClick = onClick,
        colors = CardDefaults.colors(
            // selected: the stream playing, not where the cursor is
            containerColor = if (selected) PAPER06 else Palette.bgCool,
            focusedContainerColor = Palette.accent,
            contentColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = CardDefaults.scale(focusedScale = 1f),
        shape = CardDefaults.shape(RoundedCornerShape(5.dp)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no category nothing is added, so a row with neither note nor category shows
            // only its label.
            val ink = when {
                category == null -> ""
                else -> " · $category"
            }
            val text = buildAnnotatedString {
                append(label)
                if (note != null || ink.isNotEmpty()) {
                    withStyle(
                        SpanStyle(
                            color = Palette.noise,
                            fontSize = 9.sp,
                        ),
                    ) {
                        // Example: note "slow", category "HD" gives "  ·  slow · HD"; no note
                        // gives " · HD".
                        append(if (note == null) ink else "  ·  $note$ink")
                    }
                }
            }
            Text(
                text = text,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun PanelButton(
    onClick: () -> Unit,
    modifier: Modifier,
    ok: Boolean = false,          // a status rather than an action: lit in the live colour
    content: @Composable (focused: Boolean) -> Unit,
) {
    // Focus is tracked here so content can switch colours with the button, which Button alone does
    // not pass to its content.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Palette.text,
            focusedContainerColor = if (ok) Palette.live else Palette.accent,
            focusedContentColor = Palette.bg,
        ),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(RoundedCornerShape(5.dp)),
    ) { content(focused) }
}
