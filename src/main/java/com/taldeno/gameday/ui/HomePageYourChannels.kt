/*
 * Draws the home screen's Your channels section: a title whose See all opens the guide, a line
 * with a label number and a FREE tag, and a horizontal row of channel tiles. Each tile shows its
 * position, logo and title, the programme nowOn reports for the channel, and a progress bar
 * whenever progressOf returns a value. The label number comes from the current time and the start
 * of the local week. The row restores focus through focusRegistry.yourChannels, and a tile click
 * calls openChannel with the whole list and that tile's index.
 */
package com.taldeno.gameday.ui

import android.content.res.Resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * compact narrows the tile gap from 14dp to 12dp and passes 86dp instead of 96dp to HomeCard.
 * Channel ids must be distinct because they key the tiles.
 */
@Composable
fun YourChannels(
    actions: HomeActions,
    channels: List<LiveChannel>,
    nowOn: (Long) -> Programme?,
    focusRegistry: HomeFocusRegistry,
    focusKey: (String) -> Modifier,
    compact: Boolean = false,
) {
    val resources = LocalContext.current.resources
    // Start of the current week (Sunday), in epoch millis.
    val weekStart = remember {
        // Computed once when the section enters composition and never refreshed, so it stays on
        // the week it first ran in.
        val z = java.time.ZoneId.systemDefault()
        val t = java.time.Instant.now().atZone(z)
        // ISO weekday numbers run from Monday 1 to Sunday 7, so % 7 gives Sunday 0. On a Wednesday
        // (3) this steps back three days to Sunday at midnight.
        java.time.LocalDate.now(z)
            .minusDays((t.dayOfWeek.value % 7).toLong()) // Sunday = 0
            .atStartOfDay(z)
            .toInstant()
            .toEpochMilli()
    }
    // This is read once per recomposition and shared by every tile, so all progress bars measure
    // against the same instant.
    val now = Instant.now()
    // nowMsHash receives both values as epoch millis, and its result is used only for the label.
    // For example, a hash of 20165 gives label 5.
    val nowHash = nowMsHash(now.toEpochMilli(), weekStart)
    // For a non-negative hash the label always falls in 0 to 10079. A negative hash would give a
    // negative label.
    val nowLabel = nowHash % 10080
    // Stacks the title, the label line and the tile row from top to bottom.
    androidx.compose.foundation.layout.Column {
        // See all passes null to openGuide.
        SectionTitle(title = "Your channels", onSeeAll = { actions.openGuide(null) })
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = (-2).dp, end = 32.dp, bottom = 14.dp),
        ) {
            // weight(1f) gives the label all the width the FREE tag leaves, centred there and cut
            // to one ellipsized line.
            Text(
                text = "$nowLabel made available.",
                color = GameDayColors.TextMuted,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "FREE",
                color = GameDayColors.Accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
        }
        // The 32dp side padding insets the row from the screen edge, and the row's own 22dp
        // content padding then spaces in the first and last tiles.
        BoxWithConstraints(Modifier.padding(horizontal = 32.dp)) {
            val gap = if (compact) 12.dp else 14.dp
            // clipToBounds cuts off anything drawn past the row, so the 10dp vertical content
            // padding keeps room inside it. focusRestorer sends focus back to the last focused
            // tile when the row is re-entered, falling back to the first tile, which alone carries
            // the same requester.
            LazyRow(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 22.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                modifier = Modifier.clipToBounds().focusRestorer(focusRegistry.yourChannels),
            ) {
                // Keying by channel id keeps each tile's state and focus with its channel when the
                // list reorders. LazyRow throws on duplicate keys, so ids must be unique.
                itemsIndexed(
                    items = channels,
                    key = { _, channel -> channel.id },
                ) { index, ch ->
                    // Tile face: ordinal, brand logo, channel title, the programme on now
                    // and a progress bar for it.
                    HomeCard(
                        focusKey("ch:" + ch.id).then(if (index == 0) Modifier.focusRequester(focusRegistry.yourChannels) else Modifier),
                        128.dp,
                        (if (compact) 86 else 96).dp,
                        remember(actions, channels, index) { { actions.openChannel(channels, index) } },
                    ) {
                        // Looked up for each tile on every composition. A null result makes the
                        // subtitle read "Live", and progressOf then receives null.
                        val programme = nowOn(ch.id)
                        Column(
                            Modifier
                                .padding(horizontal = 11.dp, vertical = 9.dp),
                        ) {
                            // weight(1f) on the ordinal pushes the 40dp logo to the tile's right
                            // edge.
                            Row(verticalAlignment = Alignment.Top) {
                                // The ordinal is the 1-based index, drawn with tabular figures so
                                // digits keep the same width from tile to tile.
                                Text(
                                    text = (index + 1).toString(),
                                    color = Palette.text,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 24.sp,
                                    style = TextStyle(fontFeatureSettings = "tnum"),
                                    modifier = Modifier.weight(1f),
                                )
                                LogoTile(channel = ch, size = 40.dp, pad = 28.dp)
                            }
                            // Takes up the leftover height, which pushes the title and programme
                            // to the bottom of the tile.
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = ch.title,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 18.sp,
                            )
                            Text(
                                text = programme?.title ?: "Live",
                                color = Palette.paper72,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // A null progress, for example when no programme is on, draws no bar at
                        // all.
                        val progress = progressOf(programme, now)
                        if (progress != null) {
                            // align works because HomeCard's content runs in a box scope. The bar
                            // sits along the bottom edge, padded 11dp sideways like the text and
                            // 4dp up.
                            BottomBar(
                                progress = progress,
                                color = Palette.paper72,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(horizontal = 11.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
