package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * onLongClick defaults to null, which leaves the card with only a plain click action.
 */
@Composable
private fun TitlePoster(
    name: String,
    poster: String,
    modifier: Modifier,
    token: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // One shape is shared by the surface and its focused border so the border's corners follow the
    // clipped card.
    val shape = RoundedCornerShape(8.dp)
    // Focused and unfocused container colors are the same, so focus shows only through the 1.08
    // scale and the 3dp border.
    Surface(
        onClick = onClick,
        modifier = modifier.size(VOD_POSTER_W, VOD_POSTER_H),
        onLongClick = onLongClick,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            focusedContainerColor = Palette.card,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(3.dp, Palette.text), shape = shape),
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            // The title text lies under the poster image.
            Text(
                name,
                color = Palette.dim,
                fontSize = 13.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(8.dp),
            )
            // Drawn after the title text, so a loaded image covers it; while the image is loading
            // or if it fails, the title stays visible underneath.
            AsyncImage(
                model = poster,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn last so the token sits above the image; the flag passed is true only when a
            // token is given.
            PosterToken(token, token != null)
        }
    }
}

@Composable
private fun SkeletonRow() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.padding(horizontal = 40.dp, vertical = 8.dp),
    ) {
        // Eight placeholder cards with the poster size and 8dp corners, so the row keeps its
        // height while titles load.
        repeat(8) {
            Box(
                Modifier
                    .size(VOD_POSTER_W, VOD_POSTER_H)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.card),
            )
        }
    }
}
