/*
 * Draws a fixed family of small glyphs on a Compose Canvas in a single tint, and lays one out
 * before a line of text. MarkIcon measures the square side `s` and derives one stroke width `sw`,
 * then branches on the Mark to draw that glyph from fractions of `s`. Outline glyphs use the
 * shared round-capped Stroke or drawMarkLine, while the others are filled. MarkedText sizes the
 * icon and its gap from the font size and places them in a Row before single-line Text.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import kotlin.math.cos
import kotlin.math.sin

// ══════════════════════════════════════════════════════════════════════════════
// Vector "marks": a closed set of path-drawn glyphs, all in one tint, with the
// stroked ones sharing a line weight derived from the icon size.
// ══════════════════════════════════════════════════════════════════════════════
@Composable
fun MarkIcon(
    mark: Mark,
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
    tint: Color = LocalContentColor.current,
) {
    Canvas(modifier.size(size)) {
        // Every coordinate below is a fraction of this side, so each glyph scales with the icon
        // and stays inside an s×s square anchored at the top-left.
        val s = this.size.minDimension
        // Line weight is a seventh of the side but never under 1.5dp; for example a 12dp icon at
        // density 2 gives s=24px and sw≈3.43px, above the 3px floor, and the floor only takes over
        // below 10.5dp.
        val sw = (s / 7f).coerceAtLeast(1.5.dp.toPx())
        val stroke = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (mark) {
            // No style is passed, so the closed triangle is filled rather than outlined.
            Mark.PLAY -> drawPath(Path().apply {
                moveTo(s * 0.22f, s * 0.12f); lineTo(s * 0.90f, s * 0.50f); lineTo(s * 0.22f, s * 0.88f); close()
            }, tint)
            Mark.PAUSE -> {
                drawLine(tint, Offset(s * 0.32f, s * 0.16f), Offset(s * 0.32f, s * 0.84f), sw, cap = StrokeCap.Round)
                drawLine(tint, Offset(s * 0.68f, s * 0.16f), Offset(s * 0.68f, s * 0.84f), sw, cap = StrokeCap.Round)
            }
            // The open polyline needs the stroke style, because a filled path would join the ends
            // and paint a solid triangle.
            Mark.CHECK -> drawPath(Path().apply {
                moveTo(s * 0.14f, s * 0.54f); lineTo(s * 0.40f, s * 0.80f); lineTo(s * 0.88f, s * 0.24f)
            }, tint, style = stroke)
            Mark.RELOAD -> {
                val r = s * 0.36f
                val c = s / 2f
                // Canvas angles start at 3 o'clock and run clockwise, so starting at -60° and
                // sweeping 300° ends at 240° and leaves the gap between 240° and 300°.
                drawArc(tint, -60f, 300f, false,
                    Offset(c - r, c - r), Size(2 * r, 2 * r), style = stroke)
                // Small arrow head at 240° on the arc.
                val a = Math.toRadians(240.0)
                // This is the arc's end point at -60°+300°; with s=24, r=8.64 and c=12, it lands
                // at about (7.68, 4.52), up and left of centre since y grows downward.
                val hx = c + r * cos(a).toFloat()
                val hy = c + r * sin(a).toFloat()
                // Two barbs of length 0.24s leave the arc end at 110° and 190° to form the head.
                drawLine(tint, Offset(hx, hy), Offset(hx + s * 0.24f * cos(Math.toRadians(110.0)).toFloat(),
                    hy + s * 0.24f * sin(Math.toRadians(110.0)).toFloat()), sw, cap = StrokeCap.Round)
                drawLine(tint, Offset(hx, hy), Offset(hx + s * 0.24f * cos(Math.toRadians(190.0)).toFloat(),
                    hy + s * 0.24f * sin(Math.toRadians(190.0)).toFloat()), sw, cap = StrokeCap.Round)
            }
            Mark.UP -> drawPath(Path().apply {
                moveTo(s * 0.18f, s * 0.68f); lineTo(s * 0.50f, s * 0.30f); lineTo(s * 0.82f, s * 0.68f)
            }, tint, style = stroke)
            Mark.DOWN -> drawPath(Path().apply {
                moveTo(s * 0.18f, s * 0.32f); lineTo(s * 0.50f, s * 0.70f); lineTo(s * 0.82f, s * 0.32f)
            }, tint, style = stroke)
            Mark.CHEVRON -> drawPath(Path().apply {
                moveTo(s * 0.36f, s * 0.18f); lineTo(s * 0.70f, s * 0.50f); lineTo(s * 0.36f, s * 0.82f)
            }, tint, style = stroke)
            Mark.DOT -> drawCircle(tint, s * 0.30f, Offset(s / 2f, s / 2f))
            Mark.CROSS -> {
                drawMarkLine(tint, s, sw, 0.24f, 0.24f, 0.76f, 0.76f)
                drawMarkLine(tint, s, sw, 0.76f, 0.24f, 0.24f, 0.76f)
            }
            // Same centre as DOT but stroked, with a slightly larger radius of 0.32s.
            Mark.RING -> drawCircle(tint, s * 0.32f, Offset(s / 2f, s / 2f), style = stroke)
            Mark.ARROW -> {
                // The shaft ends at x=0.86, which is the tip of the chevron head drawn next, so
                // the two meet at one point.
                drawMarkLine(tint, s, sw, 0.14f, 0.50f, 0.86f, 0.50f)
                drawPath(Path().apply {
                    moveTo(s * 0.56f, s * 0.22f); lineTo(s * 0.86f, s * 0.50f); lineTo(s * 0.56f, s * 0.78f)
                }, tint, style = stroke)
            }
            Mark.PIN -> {
                // The filled head sits high, and the crossbar and the stem to y=0.94 hang below
                // it.
                drawCircle(tint, s * 0.22f, Offset(s * 0.50f, s * 0.28f))
                drawMarkLine(tint, s, sw, 0.26f, 0.54f, 0.74f, 0.54f)
                drawMarkLine(tint, s, sw, 0.50f, 0.54f, 0.50f, 0.94f)
            }
            Mark.STAR -> {
                // 5-point star, outer and inner points on a 24×24 grid.
                val pts = listOf(
                    12.0f to 2.8f, 14.8f to 8.7f, 21.2f to 9.5f, 16.5f to 13.9f, 17.7f to 20.3f,
                    12.0f to 17.2f, 6.3f to 20.3f, 7.5f to 13.9f, 2.8f to 9.5f, 9.2f to 8.7f,
                )
                drawPath(Path().apply {
                    pts.forEachIndexed { i, (x, y) ->
                        val px = x * s / 24f
                        val py = y * s / 24f
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                    // Closing joins the last inner point back to the top tip so the star fills as
                    // one shape.
                    close()
                }, tint)
            }
            Mark.LEFT_RIGHT -> {
                drawPath(Path().apply { moveTo(s * 0.38f, s * 0.25f); lineTo(s * 0.13f, s * 0.50f); lineTo(s * 0.38f, s * 0.75f) }, tint, style = stroke)
                drawPath(Path().apply { moveTo(s * 0.62f, s * 0.25f); lineTo(s * 0.87f, s * 0.50f); lineTo(s * 0.62f, s * 0.75f) }, tint, style = stroke)
            }
            Mark.CC -> {
                // Classic subtitles: rounded rectangle with two "C" arcs inside.
                drawRoundRect(tint, Offset(s * 0.12f, s * 0.22f), Size(s * 0.76f, s * 0.56f),
                    CornerRadius(s * 0.11f), style = stroke)
                // Each C has radius 0.09s; starting at 40° and sweeping 280° leaves the gap around
                // 0°, so both open to the right.
                val bar = s * 0.09f
                listOf(0.39f, 0.63f).forEach { cx ->
                    drawArc(tint, 40f, 280f, false,
                        Offset(cx * s - bar, s * 0.50f - bar), Size(2 * bar, 2 * bar),
                        style = Stroke(sw * 0.85f, cap = StrokeCap.Round))
                }
            }
        }
    }
}

/**
 * Takes endpoints as fractions of `s` so callers can state lines in the same unit grid as the path
 * glyphs.
 */
private fun DrawScope.drawMarkLine(
    tint: Color, s: Float, sw: Float, x1: Float, y1: Float, x2: Float, y2: Float,
) = drawLine(tint, Offset(s * x1, s * y1), Offset(s * x2, s * y2), sw, cap = StrokeCap.Round)

/**
 * Single-line text with an optional leading [Mark], sized relative to the text.
 */
@Composable
fun MarkedText(
    mark: Mark?,
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = 15.sp,
    bold: FontWeight? = null,
    tint: Color = Color.Unspecified,
    markTint: Color = if (tint == Color.Unspecified) LocalContentColor.current else tint,
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // With a null mark only the text is shown, and no spacer is added either.
    if (mark != null) {
        // The sp value is reused as dp, so a 15sp label gives a 12dp icon and a 6.75dp gap
        // regardless of the user's font scale.
        MarkIcon(mark, size = (size.value * 0.8f).dp, tint = markTint)
        Spacer(Modifier.width((size.value * 0.45f).dp))
    }
    // `tint` goes to Text as given, while `markTint` defaults to the local content color when
    // `tint` is Unspecified, because the icon is drawn with a concrete color.
    Text(text, color = tint, fontSize = size, fontWeight = bold, maxLines = 1)
}
