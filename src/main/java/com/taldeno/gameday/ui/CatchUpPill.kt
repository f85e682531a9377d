package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

/**
 * The catch-up pill: a leading tag and the program [title] on the first line,
 * then a detail line, an optional buffer timeline and an optional hint line.
 *
 * The detail line shows [where], followed by [behind] when that is not empty.
 * [goingTo], when non-null, replaces the detail line with "Going to <program>…".
 *
 * [tag] is the leading pill label and [bar], when non-null, draws the buffer
 * timeline between the detail line and the hint. [hint] is only shown when it is
 * not empty.
 */
@Composable
fun CatchUpPill(
    title: String,
    where: String,
    behind: String,
    goingTo: String?,
    hint: String,
    modifier: Modifier = Modifier,
    tag: String = "REPLAY",
    bar: BufferBar? = null,
) {
    // The outer padding sits outside the smoke background, acting as margin, while the inner
    // padding sits inside it; swapping their order would change where the background is drawn.
    Column(
        modifier = modifier
            .padding(32.dp)
            // Capped so the pill never fills the screen.
            .widthIn(max = 640.dp)
            .smoke(16.dp)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReplayTag(tag = tag)
            Spacer(Modifier.width(10.dp))
            // Title is single-line and ellipsized so a long name cannot push the pill taller.
            Text(title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.size(6.dp))
        // A non-null goingTo, even an empty one, hides where and behind entirely.
        if (goingTo != null) {
            // Mid-jump: show WHERE we are headed.
            Text("Going to $goingTo…", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        } else {
            // The separator is added only when behind is non-empty, so an empty value never leaves
            // a dangling dot.
            Text(
                if (behind.isEmpty()) where else "$where  ·  $behind",
                color = Palette.paper72,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Draw the timeline only when a model is provided; without one nothing renders here.
        if (bar != null) {
            // Each spacer sits inside its condition, so an absent timeline or hint adds no extra
            // gap.
            Spacer(Modifier.size(8.dp))
            BufferTimeline(bar, Modifier.fillMaxWidth())
        }
        if (hint.isNotEmpty()) {
            Spacer(Modifier.size(4.dp))
            Text(hint, color = Palette.paper72, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The catch-up pill's leading marker, drawn with [TagPill]. A LIVE tag renders in
 * the success tint, any other tag stays neutral.
 */
@Composable
fun ReplayTag(modifier: Modifier = Modifier, tag: String = "REPLAY") {
    // Tag matching is exact and case-sensitive; "live" or "Live " stays neutral.
    TagPill(
        text = tag,
        modifier = modifier,
        kind = if (tag == LIVE_TAG) NoticeKind.Success else null,
    )
}

/** The tag label that [ReplayTag] renders in the success tint. */
const val LIVE_TAG = "LIVE"

/** Restart mark: a vertical bar with a triangle pointing back at it from the right.
 *  [color] tints it, defaulting to the current content color. */
@Composable
fun RestartMark(modifier: Modifier = Modifier, markSize: Dp = 12.dp, color: Color = LocalContentColor.current) {
    Canvas(modifier.size(markSize)) {
        // Drawing uses the shorter side, so a non-square modifier still yields a square mark
        // anchored at the top-left.
        val s = size.minDimension
        // Stroke scales as a seventh of the side but never drops below 1.5dp, so small marks stay
        // visible; at the default 12dp the seventh is about 1.7dp and wins.
        val stroke = (s / 7f).coerceAtLeast(1.5.dp.toPx())
        drawLine(color, Offset(s * .20f, s * .16f), Offset(s * .20f, s * .84f), strokeWidth = stroke, cap = StrokeCap.Round)
        // The triangle's tip at 32% stops short of the bar at 20%, leaving a gap so the two shapes
        // read as separate.
        drawPath(
            Path().apply { moveTo(s * .86f, s * .14f); lineTo(s * .32f, s * .50f); lineTo(s * .86f, s * .86f); close() },
            color,
        )
    }
}
