package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.tracks.own.OwnSubsDesk

/**
 * One half of a pill-shaped toggle. Filled with the accent when selected; otherwise a card-coloured
 * chip. On focus it switches to text-on-background colours and scales up slightly.
 */
@Composable
private fun ChipHalf(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the chip
    // stays a pill at any width.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.accent else Palette.card,
            contentColor = if (selected) Palette.onAccent else Palette.text,
            focusedContainerColor = Palette.text, focusedContentColor = Palette.bg
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
    ) {
        // Padding sits inside the Surface, so the whole padded pill is the focus and click target,
        // not just the content.
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { content() }
    }
}

/**
 * Dispatches on item.kind only; both branches receive the same arguments, so desk and link stay
 * optional and are passed through as null when absent.
 */
@Composable
fun VodDetailsScreen(
    item: VodItem, model: VodModel, onPlay: (VodPlay) -> Unit,
    onRelocated: (VodItem) -> Unit,
    onBack: () -> Unit, desk: OwnSubsDesk? = null, link: PhoneHopperLink? = null
) {
    // Series open the show page; every other kind opens the movie page.
    if (item.kind == VodKind.SERIES) {
        ShowDetailsScreen(item, model, onPlay, onRelocated, onBack, desk, link)
    } else {
        MovieDetailsScreen(item, model, onPlay, onRelocated, onBack, desk, link)
    }
}
