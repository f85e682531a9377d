package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A mock game card with a sport label, the period and two scores; scores show as dashes when [dashScores] is set. */
@Composable private fun MockGame(active: Boolean, dashScores: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier
            .width(118.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.card)
            .border(if (active) 2.dp else 0.dp, if (active) Palette.text else Color.Transparent, RoundedCornerShape(6.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row {
            Small("BASKETBALL", 7.sp, Palette.accent, FontWeight.W700, Modifier.weight(1f))
            Small("Q3", 7.sp)
        }
        Row {
            Small("Home side", 9.sp, modifier = Modifier.weight(1f))
            Small(if (dashScores) "–" else "61", 9.sp, weight = FontWeight.W700)
        }
        Row {
            Small("Away side", 9.sp, modifier = Modifier.weight(1f))
            Small(if (dashScores) "–" else "58", 9.sp, weight = FontWeight.W700)
        }
    }
}

/** A mock QR code: a text-coloured tile with three corner finder blocks and fixed filler cells. */
@Composable private fun MockCode(size: Dp) {
    Canvas(Modifier.size(size).clip(RoundedCornerShape(4.dp)).background(Palette.text).padding(4.dp)) {
        val n = 13
        // Cells are square because the canvas is square after equal padding on all sides; a
        // 13-cell grid on a 100-pixel inner width gives cells of about 7.7 pixels.
        val cell = this.size.width / n
        fun dark(x: Int, y: Int): Boolean {
            // Each finder block is a 3-by-3 square in the top-left, top-right or bottom-left
            // corner, so cells 0–2 and 10–12 on those edges are always dark.
            val corner = (x < 3 && y < 3) || (x >= n - 3 && y < 3) || (x < 3 && y >= n - 3)
            // The filler pattern is fixed, so the code draws the same cells on every
            // recomposition; for example, cell (0,0) gives 0, which is dark, and cell (1,0) gives
            // 7, which is light.
            return if (corner) true else (x * 7 + y * 3 + x * y) % 5 == 0
        }
        for (y in 0 until n) for (x in 0 until n) {
            if (dark(x, y)) {
                // Dark cells are painted in the background colour over the text-coloured tile,
                // which inverts the usual look of a QR code.
                drawRect(Palette.bg, topLeft = androidx.compose.ui.geometry.Offset(x * cell, y * cell),
                    size = androidx.compose.ui.geometry.Size(cell, cell))
            }
        }
    }
}
