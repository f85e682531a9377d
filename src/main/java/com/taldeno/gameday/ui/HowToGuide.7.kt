package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A small tile: a rounded, optionally bordered box holding a label aligned to the bottom start.
@Composable
private fun MockTile(label: String, play: Boolean, modifier: Modifier) {
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes last so it insets the label inside the border. When play is false the border is zero
    // width and transparent.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF3A3E46))
            .border(if (play) 1.5.dp else 0.dp,
                if (play) Palette.text else Color.Transparent, RoundedCornerShape(4.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Modifier.align overrides the box's TopStart alignment for this child only.
        Small(
            label, 6.sp,
            modifier = Modifier.align(Alignment.BottomStart))
    }
}
