/*
 * Draws a BufferBar as a horizontal timeline followed by a live dot and a LIVE label. Every x
 * position is one of the bar's 0..1 fractions multiplied by the canvas width. The layers are drawn
 * in order: a dim full-width track, an accent fill up to the playhead, gap ticks, the playhead
 * pin, then the pending ring.
 */
@file:JvmName("BufferBarKt")

package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun BufferTimeline(bar: BufferBar, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the canvas take whatever row width the spacers, dot and label leave.
        Canvas(Modifier.weight(1f).height(14.dp)) {
            val w = size.width
            val cy = size.height / 2
            val h = 4.dp.toPx()
            val corner = CornerRadius(h / 2)
            drawRoundRect(
                Palette.dim.copy(alpha = 0.35f),
                Offset(0f, cy - h / 2), Size(w, h), corner,
            )
            // For example, oldestMs 60000 and playheadMs 15000 give a playhead of 0.75, so a 300px
            // canvas fills 225px.
            drawRoundRect(
                Palette.accent,
                Offset(0f, cy - h / 2), Size(w * bar.playhead, h), corner,
            )
            // Reachable gaps: short ticks across the line.
            val tick = 5.dp.toPx()
            // Ticks are drawn after the fill so they show on both the filled and the dim part of
            // the track.
            bar.gaps.forEach { g ->
                drawLine(Palette.text, Offset(g * w, cy - tick), Offset(g * w, cy + tick), 2.dp.toPx(), StrokeCap.Round)
            }
            // The playhead pin, accent-filled.
            drawCircle(Palette.accent, tick, Offset(w * bar.playhead, cy))
            // The pending target: an open ring.
            bar.goingTo?.let { drawCircle(Palette.text, tick, Offset(w * it, cy), style = Stroke(2.dp.toPx())) }
        }
        Spacer(Modifier.width(10.dp))
        // Live marker at the right edge.
        NoticeMark(NoticeKind.Success, Modifier, 6.dp)
        Spacer(Modifier.width(5.dp))
        Text("LIVE", color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
