package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor

// Backspace glyph: a left-pointing tag outline with a cross inside it.
@Composable
private fun DeleteMark(
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        // Drawing uses the shorter side so the glyph stays square and fits inside a non-square
        // canvas; all coordinates are fractions of it.
        val s = this.size.minDimension
        // Stroke scales with size but never drops below 1.5dp, so small icons stay visible; at s =
        // 24px the tenth (2.4px) wins.
        val strokeWidth = (s / 10f).coerceAtLeast(1.5.dp.toPx())
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val left = s * 0.08f
        // The tip x sits left of the cross (0.5 to 0.74), so the cross stays inside the flat body
        // of the tag.
        val tip = s * 0.32f
        val right = s * 0.92f
        val top = s * 0.22f
        val bottom = s * 0.78f
        val midY = s * 0.5f
        val path = Path().apply {
            moveTo(left, midY)
            lineTo(tip, top)
            lineTo(right, top)
            lineTo(right, bottom)
            lineTo(tip, bottom)
            close()
        }
        drawPath(path, tint, style = stroke)

        val crossInset = s * 0.24f
        val cx = s * 0.5f
        val y1 = s * 0.38f
        val y2 = s * 0.62f
        // The two strokes swap endpoints to form an X spanning 0.24s square centered at y = 0.5s.
        drawLine(tint, Offset(cx, y1), Offset(cx + crossInset, y2), strokeWidth, StrokeCap.Round)
        drawLine(tint, Offset(cx + crossInset, y1), Offset(cx, y2), strokeWidth, StrokeCap.Round)
    }
}

// Clock face: a circle outline with two hands from the center.
@Composable
private fun ClockMark(
    size: Dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        // Same scaling rule as the delete glyph, but thicker relative to size and with a 1.2dp
        // floor.
        val strokeWidth = (s / 9f).coerceAtLeast(1.2.dp.toPx())
        val center = s / 2f
        drawCircle(
            tint,
            radius = s * 0.42f,
            center = Offset(center, center),
            style = Stroke(width = strokeWidth)
        )

        // Ends at y = 0.24s, just inside the 0.42s radius.
        drawLine(
            color = tint,
            start = Offset(center,center),
            end = Offset(center , s * 0.24f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )

        drawLine(
            color = tint,
            start = Offset(center,center),
            end = Offset(s * 0.70f , s * 0.60f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}
