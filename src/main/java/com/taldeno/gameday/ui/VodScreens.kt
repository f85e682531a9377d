package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.WatchEntry
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind

/** Portrait (2:3) poster size for the Movies/TV screens. */
val VOD_POSTER_W = 118.dp
/**
 * 118 × 1.5 = 177, which keeps the 2:3 portrait ratio.
 */
val VOD_POSTER_H = 177.dp

/** The continue-watching key for a watch entry. A SERIES entry is keyed by its series id,
 *  anything else by the full playback key ([WatchEntry.key]). */
fun resumeKey(e: WatchEntry): String = if (e.item.kind == VodKind.SERIES) "s:${e.item.id}" else e.key

/** Which screen section a VOD kind browses to, and its label noun. */
fun VodKind.section(): Section = if (this == VodKind.MOVIE) Section.MOVIES else Section.SHOWS
/**
 * Every kind other than MOVIE, including SERIES, maps to Section.SHOWS and "shows".
 */
fun VodKind.noun(): String = if (this == VodKind.MOVIE) "movies" else "shows"

/** Formats a millisecond duration as h:mm:ss, or m:ss when under an hour. */
fun clock(ms: Long): String {
    val s = ms / 1000
    // Integer division truncates, so sub-second remainders are dropped. For example, 3725000 ms
    // gives 3725 s, which formats as "1:02:05", and 59999 ms formats as "0:59".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Portrait poster card: a focusable poster Surface (Coil image over a title placeholder,
 *  with a [PosterToken] badge shown when [token] is non-null), then the title and a
 *  year · ★ rating line beneath it. */
@Composable
fun PosterCard(
    item: VodItem,
    modifier: Modifier = Modifier,
    token: String? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Poster on top, then a one-line title and a one-line year · ★ rating line.
    // Only the Surface wrapping the poster is focusable.
    Column(
        modifier = modifier.width(VOD_POSTER_W),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Container colour is the same focused or not, so focus shows only through the 1.08 scale
        // and the 3 dp border.
        Surface(
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = Modifier.size(VOD_POSTER_W, VOD_POSTER_H),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, focusedContainerColor = Palette.card),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(8.dp)),
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Placeholder under the image so a slow/failed poster isn't a blank tile.
                Text(
                    item.title,
                    modifier = Modifier.align(Alignment.Center).padding(8.dp),
                    color = Palette.dim, fontSize = 13.sp,
                )
                // Drawn after the title placeholder so a loaded poster covers it; until the image
                // loads or if it fails, the centered title shows through.
                AsyncImage(
                    model = item.poster,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Last child of the Box, so the badge sits above the poster image; the visibility
                // flag is derived from token, so no badge is drawn when token is null.
                PosterToken(token, token != null)
            }
        }
        // Sits outside the Surface, so the title and meta line do not scale with the focused
        // poster.
        Spacer(Modifier.height(6.dp))
        Text(
            item.title,
            color = Palette.text,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A null year or rating is dropped rather than printed, so the separator only appears when
        // both are present. With both missing the line is empty but still occupies a row.
        val metaLine = listOfNotNull(
            item.year,
            item.rating?.let { "★ %.1f".format(it) },
        ).joinToString("  ·  ")
        Text(
            metaLine,
            color = Palette.dim,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/** "See all" card, the same size and shape as a [PosterCard] poster. */
@Composable
fun SeeAllCard(onClick: () -> Unit) {
    // Unlike PosterCard, focus here inverts the colours instead of adding a border, while keeping
    // the same size and 1.08 scale.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(VOD_POSTER_W, VOD_POSTER_H),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Palette.card,
            contentColor = Palette.text,
            focusedContainerColor = Palette.text,
            focusedContentColor = Palette.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
    ) {
        Box(Modifier.fillMaxSize()) {
            Text(
                "→",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
