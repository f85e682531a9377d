package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small composables for pills, mock rows and mock panels in the how-to guide.
@Composable
private fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    showMark: Boolean = false,
) {
    Row(
        modifier = modifier
            .smoke(border = false)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The success mark and its 4.dp gap appear only when asked for, so plain pills stay
        // compact.
        if (showMark) {
            NoticeMark(NoticeKind.Success, size = 5.dp)
            Spacer(Modifier.width(4.dp))
        }
        Small(
            text = text,
            fontSize = 7.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun MockRow(
    text: String,
    highlighted: Boolean = false,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(4.dp)
    // When highlighted, the background and text colours swap, so the row reads as inverted against
    // ordinary rows.
    val bg = if (highlighted) Palette.text else Palette.card
    val contentColor = if (highlighted) Palette.bg else Palette.text
    // A highlighted row paints the subtitle in the same colour as its title text, so it keeps its
    // contrast against the inverted background.
    val mutedColor = if (highlighted) Palette.bg else Palette.dim

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Small(
            text = text,
            fontSize = 8.sp,
            color = contentColor,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // When the subtitle is null, only the title is drawn and it fills the whole row.
        if (subtitle != null) {
            Small(
                text = subtitle,
                fontSize = 7.sp,
                color = mutedColor,
            )
        }
    }
}

@Composable
private fun MockPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.smoke)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content()
    }
}
