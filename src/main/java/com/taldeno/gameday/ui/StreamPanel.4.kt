package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Text
import com.taldeno.gameday.GameView
import com.taldeno.gameday.hopper.Excitement
import com.taldeno.gameday.hopper.Heat
import com.taldeno.gameday.match.GameState

/** Fixed width of a game card. */
private val CARD_WIDTH = 116.dp

/** Fixed height of a game card. */
private val CARD_HEIGHT = 89.dp

/** Translucent dark ink, for text sitting on an active card. */
private val INK72 = Palette.bg.copy(alpha = 0.72f)

/** Accent at 55 % alpha, for the border of the card that is playing. */
private val VOLT55 = Palette.accent.copy(alpha = 0.55f)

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
    val state = remember { ButtonState() }
    val el = remember { CardElevation() }
    // A card counts as active while it is focused or pressed; the text colours below switch to
    // dark ink in that state so they stay readable on the lit surface.
    val active = state.isFocused || state.isPressed
    // Focus or press lifts the card; a press dips it briefly.
    val lift = PanelFocus.liftScale(state.isFocused || state.isPressed)
    // The three factors are multiplied together, so a press dip shrinks a card that is already
    // lifted by focus, instead of replacing the lift.
    val scale = lift * PanelFocus.elevationSettle(el.t) * PanelFocus.pressDip(el.press)

    Clickable(onClick = onClick, modifier = modifier.cardElevation(el), shape = shape, scale = scale, color = background) {
        Box(
            modifier = Modifier.fillMaxSize().drawWithContent {
                // The content is drawn first so that the sheen gradients land on top of the text
                // and icons instead of underneath them.
                drawContent()
                val sh = PanelFocus.cardSheen(el.sheen)
                // cardSheen can return zero, and then both sheen layers are skipped, so an idle
                // card gets no overlay at all.
                if (sh > 0f) {
                    drawRect(Brush.verticalGradient(
                        listOf(Color(1f, 1f, 1f, 0.10f * sh), Color(1f, 1f, 1f, 0.04f * sh),
                            Color(1f, 1f, 1f, 0f)),
                    ))
                    drawRect(Brush.linearGradient(
                        listOf(Color(1f, 1f, 1f, 0f), Color(1f, 1f, 1f, 0.22f * sh), Color(1f, 1f, 1f, 0f)),
                        start = Offset(size.width * sh, 0f), end = Offset(size.width * sh + size.width * 0.6f, size.height),
                    ))
                }
            },
        ) { content(active) }
    }
}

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
    val shape = RoundedCornerShape(9.dp)
    PanelSurface(
        onClick = onClick,
        // Fixed-size cell.
        modifier = modifier.width(CARD_WIDTH).height(CARD_HEIGHT),
        shape = shape,
        background = if (playing) Palette.cardFocused else Palette.card,
        focusScale = 1.04f,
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
                    val label = (if (g.isEventCard()) g.eventCard().header else g.league.short)
                        .uppercase()
                    // With fill false, the label takes only the width it needs, which leaves room
                    // for the mark beside it before the label is cut with an ellipsis.
                    Text(label, modifier = Modifier.weight(1f, fill = false),
                        fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.em,
                        lineHeight = 13.sp,
                        color = if (active) INK72 else Palette.dim,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Favorite takes precedence over pinned, so a game that is both shows only the
                    // star, never both marks.
                    val badge = when {
                        view.favorite -> Mark.STAR
                        pinned -> Mark.PIN
                        else -> null
                    }
                    if (badge != null) {
                        Spacer(Modifier.width(4.dp))
                        MarkIcon(badge, null, 10.dp, if (active) INK72 else Palette.paper72)
                    }
                }
                // Playing takes precedence over live: a playing card shows the tag and never the
                // live dot.
                if (playing) Tag("PLAYING", 8.sp, active)
                else if (g.state == GameState.LIVE) Box(
                    Modifier.size(6.dp).clip(CircleShape).background(if (active) Palette.bg else Palette.live),
                )
            }

            // Body: both teams with their scores, or a headline when there are no teams to show.
            if (!g.isEventCard() && (g.away != null || g.home != null)) {
                // Scores are masked when hidden or while replaying, so a replay does not reveal
                // the live result.
                TeamLine(g.away, PanelFocus.cardScore(g.awayScore, g.state, hidden || replaying), if (active) INK72 else Palette.dim)
                TeamLine(g.home, PanelFocus.cardScore(g.homeScore, g.state, hidden || replaying), if (active) INK72 else Palette.dim)
            } else {
                // Event cards always take this branch, even when they have teams, and show their
                // own title instead of scores.
                Text(if (g.isEventCard()) g.eventCard().title else g.headline(),
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 3.dp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // This spacer takes up the leftover height, which keeps the bottom row pinned to the
            // bottom of the fixed-height card whether the body is two team lines or a two-line
            // headline.
            Spacer(Modifier.weight(1f))
            // Bottom row: the detail line plus at most one heat chip.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val detail = PanelFocus.cardDetail(g, replaying) { localStart(it.start) }
                Text(detail, color = if (active) INK72 else Palette.paper72,
                    fontSize = 10.sp, lineHeight = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                    modifier = Modifier.weight(1f))
                // No heat chip while replaying.
                val top = if (replaying) null else Excitement.top(g, hidden)
                // The red-zone flag decides how the chip is styled.
                if (top != null) HeatChip(top.label, top.heat == Heat.RED_ZONE, active)
            }
        }
    }
}
