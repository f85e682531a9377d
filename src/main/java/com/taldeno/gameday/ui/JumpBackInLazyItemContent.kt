/*
 * Shows the watch history as a horizontal lazy row of cards, one per JumpItem. All cards take the
 * same fixed size from DspDensity.JumpBack. Each item's jumpKey serves as its lazy key and is also
 * passed to focusKey to get the card's modifier, so list identity and focus follow the item rather
 * than its index. Game and title cards take their click handler and content from the
 * jumpBackInGame and jumpBackInTitle helpers, and only titles forward a long press to onHold.
 * Channel cards are built inline: they look the channel up in favourites to choose the playlist
 * and show its number, and use nowOn with w.now for the current programme and its progress.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import com.taldeno.gameday.GameView
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.data.Programme
import com.taldeno.gameday.home.HomeWorld
import com.taldeno.gameday.home.JumpItem

/**
 * Row with the user's watch history: games, titles and channels, each shown
 * as a [HomeCard].
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
internal fun JumpBackIn(
    actions: HomeActions,
    favourites: List<LiveChannel>,
    items: List<JumpItem>,
    nowOn: (channelId: Long) -> Programme?,
    w: HomeWorld,
    onHold: (JumpItem.Title) -> Unit,
    hide: (GameView) -> Boolean,
    modifier: Modifier = Modifier,
    focusKey: (String) -> Modifier,
    listState: LazyListState,
) {
    // Every card, whatever its kind, gets the small-card width, height and padding of this
    // density, so all cards in the row have the same size.
    val compactDsp = DspDensity.JumpBack
    val cw = compactDsp.smallCard.width.dp
    val ch = compactDsp.smallCard.height.dp
    // The padding is built once as a Modifier and shared by the inline channel content and by the
    // game and title card builders.
    val pad = Modifier.padding(compactDsp.smallCard.pad.dp)
    LazyRow(
        state = listState,
        modifier = modifier
            .fillMaxWidth()
            .height(compactDsp.rowHeight.dp),
        contentPadding = PaddingValues(horizontal = HomeGutter),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Key items by their domain id so each entry survives list shifts.
        itemsIndexed(
            items,
            key = { _, item -> jumpKey(item) },
        ) { _, item ->
            val cardModifier = focusKey(jumpKey(item))
            // The branches cover Game, Title and Channel, the same three kinds that jumpKey keys
            // on; only the Title card gets an onLongClick handler.
            when (item) {
                is JumpItem.Game -> HomeCard(
                    modifier = cardModifier,
                    width = cw,
                    height = ch,
                    onClick = jumpBackInGameAction(actions, item),
                    content = jumpBackInGameCard(
                        item = item,
                        pad = pad,
                        hide = hide,
                    ),
                )
                is JumpItem.Title -> HomeCard(
                    modifier = cardModifier,
                    width = cw,
                    height = ch,
                    onClick = jumpBackInTitleAction(actions, item),
                    onLongClick = { onHold(item) },
                    content = jumpBackInTitleCard(item, pad),
                )
                is JumpItem.Channel -> HomeCard(
                    modifier = cardModifier,
                    width = cw,
                    height = ch,
                    onClick = {
                        val i = favourites.indexOfFirst { it.id == item.channel.id }
                        // Play inside the favourites list when the channel is
                        // part of it, otherwise as a single-channel playlist.
                        actions.playChannel(
                            if (i >= 0) favourites else listOf(item.channel),
                            if (i >= 0) i else 0,
                        )
                    },
                    content = {
                        // 1-based position of this channel in the favourites.
                        val chanNumber = run {
                            // This repeats the favourites lookup from onClick to get a display
                            // number: a channel at index 2 shows as Ch 3.
                            val idx = favourites.indexOfFirst { it.id == item.channel.id }
                            // A channel missing from favourites gets null here, so its kicker
                            // shows no number.
                            if (idx >= 0) idx + 1 else null
                        }
                        val ch = item.channel
                        val nowProg = nowOn(ch.id)
                        Row(
                            modifier = pad,
                        ) {
                            // With weight 1f the text column takes whatever width the spacer and
                            // the 40dp logo leave, so a long title is cut off with an ellipsis
                            // instead of pushing the logo out of the card.
                            Column(modifier = Modifier.weight(1f)) {
                                Kicker(
                                    text = buildString {
                                        // For a favourite at index 0 the kicker reads "Ch 1 · Last
                                        // channel"; for any other channel it reads just "Last
                                        // channel".
                                        if (chanNumber != null) {
                                            append("Ch $chanNumber \u00b7 ")
                                        }
                                        append("Last channel")
                                    },
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = ch.title,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 19.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // This shows "Now:" and the title when nowOn returns a programme
                                // with a title, and falls back to "Live TV" otherwise.
                                Text(
                                    text = nowProg?.title?.let { "Now: $it" } ?: "Live TV",
                                    color = Palette.paper72,
                                    fontSize = 12.sp,
                                    lineHeight = 15.sp,
                                    modifier = Modifier.padding(top = 1.dp),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            LogoTile(ch, width = 40.dp, height = 30.dp)
                        }
                        progressOf(nowProg, w.now)?.let { p ->
                            BottomBar(
                                progress = p,
                                color = Palette.paper72,
                                modifier = Modifier.align(Alignment.BottomCenter),
                            )
                        }
                    },
                )
            }
        }
    }
}
