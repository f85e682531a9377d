package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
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

/** Resume tile: dimmed poster with a play/position badge and a progress bar, then title and episode line. */
@Composable
fun ResumeCard(
    e: WatchEntry,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The column width matches the surface width, so the title ellipsizes at the tile edge.
    Column(modifier.width(250.dp)) {
        // The focused and unfocused container colours are the same, so focus shows only through
        // the 1.06 scale and the 3 dp border.
        Surface(onClick, onLongClick = onLongClick, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
            colors = ClickableSurfaceDefaults.colors(containerColor = Palette.card, focusedContainerColor = Palette.card),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
            border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Palette.text), shape = RoundedCornerShape(8.dp))),
            modifier = Modifier.size(250.dp, 141.dp)) {
            Box(Modifier.fillMaxSize()) {
                // The poster is dimmed to 55% opacity so the centred badge and the bar stay
                // legible over bright artwork; Crop fills the 16:9 tile without letterboxing.
                AsyncImage(model = e.item.poster, contentDescription = null,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().alpha(0.55f))
                // The badge shows "Up next" instead of the saved position when the entry points at
                // the following item, because a resume time there would be misleading.
                MarkedText(Mark.PLAY, if (e.upNext) "Up next" else clock(e.positionMs),
                    Modifier.align(Alignment.Center).clip(RoundedCornerShape(6.dp)).background(Palette.panel).padding(horizontal = 10.dp, vertical = 4.dp),
                    size = 13.sp, weight = FontWeight.Bold, color = Palette.text)
                // Progress bar across the bottom.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Palette.dim.copy(alpha = .3f))) {
                    // fillMaxWidth takes a fraction of the parent width, so e.fraction sets the
                    // filled share of the 250 dp track; 0.5 fills 125 dp. Compose rejects a
                    // fraction outside 0 to 1.
                    Box(Modifier.fillMaxWidth(e.fraction).fillMaxHeight().background(Palette.accent))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(e.item.title, color = Palette.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The episode line appears only for entries with an episode id; films show the title
        // alone.
        if (e.episodeId != null)
            Text("S${e.season} E${e.episode}  ·  ${e.episodeTitle}", color = Palette.dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
