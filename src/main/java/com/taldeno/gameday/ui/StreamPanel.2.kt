/*
 * Builds the pieces of a TV game-day panel with Compose for TV: a strip of games, the fix-row tile
 * text, stream rows, buttons and a card surface with a moving sheen. The game strip shows the
 * first game of the list as a full-width card and the rest in a horizontal scrolling row. Every
 * card reports focus and clicks by its position in that list, so the caller can turn focus into a
 * preview and OK into playback. The focus requesters come in a separate list that must line up
 * index for index with the games. Buttons and surfaces track their own focus and hand it to their
 * content so the content can restyle itself, and PanelFocus names the fix tiles and chooses the
 * kickoff tile's label.
 */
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

/**
 * Lays out games by index: index 0 is the large card, and index k in the row is shown[k].
 * gameFocus, downFrom, onMoved and onPlay all receive that same index. shown must not be empty,
 * and gameFocus needs at least as many requesters as shown has games, or the list reads throw.
 * With three games, focusing the second small card calls onMoved(2), and pressing down goes to
 * downFrom(2).
 */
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
    // The lead game drives the big card; reading index 0 throws if the list is empty.
    val first = shown[0]

    // The big card fills the width at CARD_HEIGHT and keeps its size on focus because focusedScale
    // is 1f. Focus calls onMoved(0), and down moves to downFrom(0). When this game is the pinned
    // one, its focused fill switches from the accent to ink, as the small cards do.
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
            // hasLabel is true only when this game is the pinned one; it picks both the wording
            // and the label colour below.
            val hasLabel = pinnedId == first.game.id
            // The label stays inkDim unless this is the pinned game and Palette.cardLabelOnFocus
            // is false, in which case it takes the background colour.
            Text(
                // A button says what it does.
                when {
                    // The pinned case is checked first, so a pinned game with several streams
                    // still reads as a broken pick. Otherwise, more than one stream gets the
                    // longer prompt.
                    hasLabel -> "Broken pick"
                    first.streams.size > 1 -> "Press, or pick another stream"
                    else -> "Press for streams"
                },
                color = if (Palette.cardLabelOnFocus || !hasLabel) Palette.inkDim else Palette.bg,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
                fontFamily = FontFamily.Monospace,
            )
            // Home team goes on the top line with the score at the right; weight(1f) on the
            // abbreviation pushes the trailing text to the edge.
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
                // When hideScore says so, the score becomes an empty string, so the row keeps its
                // layout but shows no result.
                Text(
                    if (hideScore(first)) "" else first.game.score,
                    color = Palette.noise,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Away team goes below, with this game's stream count in place of a score; the small
            // cards list away above home instead.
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
    // rest holds shown from index 1 on, so position i in the row is game i + 1 everywhere below.
    // With a single game, the spacer and row are skipped.
    if (rest.isNotEmpty()) {
        Spacer(Modifier.height(3.dp))
        LazyRow(
            state = rememberLazyListState(),
            horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // i counts from 0 within rest, so each requester, down target and callback gets i + 1
            // to stay aligned with shown and gameFocus.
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

/**
 * Draws a fixed 160 by 60 dp card for one non-lead game. pinned swaps its resting colours to paper
 * with background-coloured text, and its focused fill to ink.
 */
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
        // The away line sits above the home line, and the home line ends with the game phase
        // rather than a stream count.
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
                // Hidden scores become an empty string, as on the big card.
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

/**
 * Draws the label and a short monospace hint for one fix tile from the flags passed in. The
 * KICKOFF tile draws nothing at all when there is no kickoff option.
 */
@Composable
private fun FixTile(
    tile: PanelFocus.Tile,
    focused: Boolean,
    kickoff: KickoffOption?,
    kickoffReady: Boolean,       // there is a gap to catch back to
    kickoffWanted: Boolean,      // pinning has been asked for
    captioned: Boolean,          // captions are on
) {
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
                    // The kickoff time is formatted with Time.full, falling back to "?" when there
                    // is no option.
                    val to = kickoff?.let { Time.full(it.kickoffMs) } ?: unknown
                    // kickoffReady is checked before kickoffWanted. With a gap to catch back to,
                    // the hint offers a rewind. Without one, it says find kickoff until pinning is
                    // wanted, then shows the pinned time followed by ready(kickoff).
                    when {
                        kickoffReady -> "  ·  rew to $to"
                        !kickoffWanted -> "  ·  find kickoff"
                        else -> "  ·  pinned to $to · ${ready(kickoff)}"
                    }
                }
                // Captions being on takes priority. When they are off, kickoffReady switches the
                // hint from plain "off" to saying captions are burned in.
                PanelFocus.Tile.CAPTIONS -> when {
                    captioned -> "  ·  on · jump to see it"
                    kickoffReady -> "  ·  burned in, the only kind"
                    else -> "  ·  off"
                }
            },
            fontFamily = FontFamily.Monospace,
            fontSize = 8.sp,
        )
    }
}

/**
 * Renders one selectable stream line: the label at full size, then an optional smaller grey suffix
 * built from note and category, clipped to two lines with an ellipsis.
 */
@Composable
private fun StreamRow(
    label: String,
    category: String?,
    note: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The resting fill is PAPER06 for the selected row and Palette.bgCool otherwise; the focused
    // fill is the accent either way.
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
            // ink is " · category", or empty when category is null; an empty category string still
            // yields the non-empty " · ".
            val ink = when {
                category == null -> ""
                else -> " · $category"
            }
            val text = buildAnnotatedString {
                append(label)
                // The suffix is added only when there is a note or a category. Label "A", note
                // "720p" and category "HD" give "A  ·  720p · HD". A null note with category "HD"
                // gives "A · HD", and both null leave just "A".
                if (note != null || ink.isNotEmpty()) {
                    withStyle(
                        SpanStyle(
                            color = Palette.noise,
                            fontSize = 9.sp,
                        ),
                    ) {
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

/**
 * Draws a transparent button that fills on focus with the accent, or with Palette.live when ok is
 * set. It records focus in local state and passes it to content so the content can change colour
 * with it.
 */
@Composable
private fun PanelButton(
    onClick: () -> Unit,
    modifier: Modifier,
    ok: Boolean = false,          // a status rather than an action: lit in the live colour
    content: @Composable (focused: Boolean) -> Unit,
) {
    // The flag is remembered so it survives recomposition, and onFocusChanged keeps it in step
    // with the button.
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


/** A small all-caps tag on a stream row. On the focused row it drops the pill
 *  for an outlined style. */
@Composable
private fun Tag(text: String, size: TextUnit, focused: Boolean) {
    // Both branches share the shape and padding, so the tag keeps the same size whether or not its
    // row is focused.
    val shape = RoundedCornerShape(4.dp)
    val pad = PaddingValues(horizontal = 5.dp, vertical = 1.dp)
    // When focused, the text itself is clipped and outlined with a faint background-coloured
    // border, and it is drawn in the background colour at 55% alpha.
    if (focused) {
        Text(
            text,
            color = Palette.bg.copy(alpha = 0.55f),
            style = TextStyle(
                fontSize = size,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                // No font padding, so the glyphs sit tight inside the tag.
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            lineHeight = size,
            modifier = Modifier
                .clip(shape)
                .border(BorderStroke(1.dp, Palette.bg.copy(alpha = 0.30f)), shape)
                .padding(pad),
        )
    } else {
        // When unfocused, a Box supplies the hover-coloured pill behind the text, which is drawn
        // at half alpha.
        Box(
            Modifier
                .clip(shape)
                .background(Palette.hover)
                .padding(pad),
        ) {
            Text(
                text,
                color = Palette.text.copy(alpha = 0.50f),
                style = TextStyle(
                    fontSize = size,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                    // No font padding, so the glyphs sit tight inside the tag.
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                lineHeight = size,
            )
        }
    }
}

/** Clickable panel surface that tracks its own focus and hands it to [content]. */
/**
 * Card surface: a [Clickable] that reports to [content] whether the card is focused or pressed,
 * scaled by its elevation state, with a sheen drawn over the content.
 */
@Composable
fun PanelSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    background: Color,
    focusScale: Float,
    border: Border? = null,
    content: @Composable BoxScope.(active: Boolean) -> Unit,
) {
    // ButtonState and CardElevation are remembered so focus, press and elevation values persist
    // across recomposition. active is true while the card is focused or pressed, and it is what
    // content receives.
    val state = remember { ButtonState() }
    val el = remember { CardElevation() }
    val active = state.isFocused || state.isPressed
    // Focus or press lifts the card; a press dips it briefly.
    val lift = PanelFocus.liftScale(state.isFocused || state.isPressed)
    // The final scale is the product of three PanelFocus factors: the lift for focus or press, a
    // settle factor from el.t and a dip from el.press.
    val scale = lift * PanelFocus.elevationSettle(el.t) * PanelFocus.pressDip(el.press)

    // Clickable gets the shape, background colour and combined scale, and el is attached to the
    // modifier chain through cardElevation.
    Clickable(onClick = onClick, modifier = modifier.cardElevation(el), shape = shape, scale = scale, color = background) {
        Box(
            modifier = Modifier.fillMaxSize().drawWithContent {
                // Content is drawn first, so the sheen is laid over it.
                drawContent()
                val sh = PanelFocus.cardSheen(el.sheen)
                // The sheen is drawn only while cardSheen returns a positive sh, and sh scales the
                // alpha of both gradients.
                if (sh > 0f) {
                    // A top-down wash runs from white at 0.10 times sh, through 0.04 times sh, to
                    // clear.
                    drawRect(Brush.verticalGradient(
                        listOf(Color(1f, 1f, 1f, 0.10f * sh), Color(1f, 1f, 1f, 0.04f * sh),
                            Color(1f, 1f, 1f, 0f)),
                    ))
                    // A diagonal highlight band starts at x = width times sh and reaches 0.6 width
                    // further at the bottom. With sh = 0.5 on a 200 px card, it runs from (100, 0)
                    // to (220, height) and peaks at 0.11 alpha in the middle.
                    drawRect(Brush.linearGradient(
                        listOf(Color(1f, 1f, 1f, 0f), Color(1f, 1f, 1f, 0.22f * sh), Color(1f, 1f, 1f, 0f)),
                        start = Offset(size.width * sh, 0f), end = Offset(size.width * sh + size.width * 0.6f, size.height),
                    ))
                }
            },
        ) { content(active) }
    }
}


// Focus targets of the panel's fix row.
internal object PanelFocus {
    /** A fix tile's focus. */
    enum class Tile { RELOAD, BAD, KICKOFF, CAPTIONS }

    /** Label for the kickoff tile. */
    fun kickoffLabel(race: Boolean, afterStart: Boolean, live: Boolean = false): String = when {
        // The cases are checked in order, so live wins over race. live with afterStart gives
        // "Demo" whatever race is, and live alone gives "Game". Then race with afterStart gives
        // "Restart", afterStart alone "Catch up" and race alone "Replay". No flags give "Live".
        live && afterStart -> "Demo"
        live -> "Game"
        race && afterStart -> "Restart"
        afterStart -> "Catch up"
        race -> "Replay"
        else -> "Live"
    }
}
