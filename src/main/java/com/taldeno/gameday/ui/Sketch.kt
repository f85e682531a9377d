/*
 * Sketch draws shapes and text given in design-grid units onto a DrawScope, scaling every
 * coordinate, size, radius and stroke width by one factor k. Each helper converts through o() or k
 * and then calls the matching DrawScope draw call. text() first measures with the TextMeasurer and
 * then places the result. ppKey builds on dot, poly and rect. k is fixed when the Sketch is built,
 * so a Sketch belongs to one DrawScope size.
 */
package com.taldeno.gameday.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Coordinate helpers: the designs are laid out on a grid [w] units wide and drawn scaled to the canvas width.
 */
internal class Sketch(val d: DrawScope, w: Float, val tm: TextMeasurer) {
    /**
     * For example, a canvas 1080 px wide with w = 360 gives k = 3, so design point (10, 20) lands
     * at (30, 60) pixels.
     */
    val k = d.size.width / w

    /** A design-grid point in canvas pixels. */
    fun o(x: Float, y: Float) = Offset(x * k, y * k)

    fun rect(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, alpha: Float = 1f) =
        d.drawRoundRect(c, o(x, y), Size(w * k, h * k),
            CornerRadius(r * k), alpha = alpha)

    fun frame(x: Float, y: Float, w: Float, h: Float, r: Float, c: Color, strokeW: Float) =
        d.drawRoundRect(c, o(x, y), Size(w * k, h * k),
            CornerRadius(r * k), style = Stroke(strokeW * k))

    fun dot(x: Float, y: Float, r: Float, c: Color, alpha: Float = 1f) =
        d.drawCircle(c, r * k, o(x, y), alpha = alpha)

    fun ring(x: Float, y: Float, r: Float, c: Color, strokeW: Float) =
        d.drawCircle(c, r * k, o(x, y), style = Stroke(strokeW * k))

    fun line(x0: Float, y0: Float, x1: Float, y1: Float, c: Color, sw: Float) =
        d.drawLine(c, o(x0, y0), o(x1, y1),
            strokeWidth = sw * k, cap = StrokeCap.Round)

    /**
     * pts holds flattened x,y pairs, and at least one pair is required.
     */
    fun poly(c: Color, vararg pts: Float, strokeW: Float = 0f) {
        val path = Path().apply {
            moveTo(pts[0] * k, pts[1] * k)
            var i = 2
            while (i < pts.size) { lineTo(pts[i] * k, pts[i + 1] * k); i += 2 }
            // A strokeW of 0 gives a closed, filled shape. Any other width draws an open polyline
            // with round caps and joins.
            if (strokeW == 0f) close()
        }
        d.drawPath(path, c,
            style = if (strokeW == 0f) Fill else Stroke(strokeW * k, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    /** Text centered on cx, whose first baseline sits on [baseline]; size is in design units. */
    fun text(s: String, cx: Float, baseline: Float, size: Float, c: Color, bold: Boolean = true) {
        // size * k is a pixel height, and dividing by density and fontScale turns it back into sp
        // so the user's font scale does not change the drawn size. For example, size 10, k 3,
        // density 2.75 and fontScale 1 give 30 px, about 10.9 sp.
        val res: TextLayoutResult = tm.measure(
            s,
            TextStyle(color = c, fontSize = (size * k / d.density / d.fontScale).sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium, fontFamily = Geist)
        )
        // Subtracting half the measured width centres the text on cx. Subtracting firstBaseline
        // puts the first baseline on the design y.
        d.drawText(res, topLeft = Offset(cx * k - res.size.width / 2f, baseline * k - res.firstBaseline))
    }

    /** Play/Pause key: circle + play triangle + two pause bars. */
    fun ppKey(cx: Float, cy: Float, size: Float, fill: Color, glyph: Color) {
        val r = size
        dot(cx, cy, r, fill)
        // mt is the glyph height. The triangle spans cx − 0.45r to cx + 0.01r, and the two
        // 0.13r-wide bars start at cx + 0.08r and cx + 0.30r, so the whole glyph runs from −0.45r
        // to +0.43r.
        val mt = 0.76f * r
        poly(glyph, cx - 0.45f * r, cy - mt / 2, cx - 0.45f * r, cy + mt / 2, cx + 0.01f * r, cy)
        rect(cx + 0.08f * r, cy - mt / 2, 0.13f * r, mt, 1f, glyph)
        rect(cx + 0.30f * r, cy - mt / 2, 0.13f * r, mt, 1f, glyph)
    }

    /** Round-capped ring arc starting at 12 o'clock and covering 72 % of the circle. */
    fun holdRing(cx: Float, cy: Float, r: Float, c: Color, strokeW: Float) =
        d.drawArc(c, startAngle = -90f, sweepAngle = 360f * 0.72f, useCenter = false,
            topLeft = o(cx - r, cy - r), size = Size(2 * r * k, 2 * r * k),
            style = Stroke(strokeW * k, cap = StrokeCap.Round))
}
