package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.taldeno.gameday.walls.WallKind

private fun guideStepValue(state: MutableIntState): Int = state.intValue

@Composable
private fun GuideButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    mark: Mark? = null,
    altMark: Mark? = null,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            // Idle is a transparent pill with a thin outline; the focused state flips to a solid pill.
            containerColor = Color.Transparent,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, Palette.paper30), shape = RoundedCornerShape(50)),
            focusedBorder = Border(BorderStroke(1.dp, Palette.text), shape = RoundedCornerShape(50)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        modifier = modifier,
    ) {
        GuideButtonContent(text, selected, mark, altMark)
    }
}

/**
 * Draws [scene] inside a rounded-rect "TV" frame: a dark bezel with an outline, and the scene
 * clipped and padded inside it.
 */

@Composable
private fun DrawnTv(
    scene: HowToGuides.Scene,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and border so the bezel fill and outline follow the rounded
    // shape rather than the full rectangle.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color(0xFF1C1E22)) // bezel
            .border(width = 2.dp, color = Color(0xFF2A2D33), shape = shape)
            .padding(6.dp),
    ) {
        // The inner clip radius of 7.dp is smaller than the frame's 12.dp, so the scene's corners
        // sit concentric inside the 6.dp bezel padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(7.dp))
                .background(Palette.bg),
        ) {
            SceneContent(scene)
        }
    }
}

/** Wall thumbnail for [kind], faded out by [fade] (0 → fully visible, 1 → invisible). */

@Composable
private fun Picture(fade: Float = 0f, kind: WallKind = WallKind.COURT) {
    val art = rememberWallThumb(kind)
    // The alpha is 1 - fade, so fade 0.25 leaves the image at 75% opacity; when the thumbnail is
    // not yet available nothing is drawn and the box stays empty.
    if (art != null) Image(art, null, Modifier.fillMaxSize().alpha(1f - fade), contentScale = ContentScale.Crop)
}

@Composable
private fun Small(
    text: String,
    size: TextUnit = 8.sp,
    color: Color = Palette.text,
    weight: FontWeight = FontWeight.Medium,
    modifier: Modifier = Modifier,
) = KeyText(text, modifier, size, color, Palette.text, weight, 1)
