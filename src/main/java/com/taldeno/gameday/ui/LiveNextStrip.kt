/*
 * Draws the "up next" row under live playback: a poster thumbnail, the next programme's title and
 * time, and an optional genre pill. A keyed LaunchedEffect works out the poster and writes it to a
 * remembered `show` state, which the row reads. Until then the thumbnail uses fallback values. The
 * art comes from one of two paths. Either the next id gives a direct poster URL, or a metadata
 * lookup through an installed player app gives exact art, initials on a colour, or the title
 * alone. UpcomingItem is a small value holder declared alongside.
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
 * Takes the whole NowPlaying, but the poster work restarts only for nextId, title and posterResId.
 * A change to other fields alone, such as nextChannel or nextImageUrl, recomposes the row without
 * redoing the lookup.
 */
@Composable
fun LiveNextStrip(nowPlaying: NowPlaying) {
    // Read during composition because the effect's coroutine cannot read composition locals. It is
    // handed to installedPlayerApps below.
    val context = LocalContext.current
    // Remembered without keys, so a new NowPlaying never clears it. Only the effect below replaces
    // it.
    var show by remember { mutableStateOf<ShowPoster?>(null) }
    // The effect restarts only when one of these three keys changes. Until it assigns, the
    // previous `show` stays on screen, or null on the first run.
    LaunchedEffect(nowPlaying.nextId, nowPlaying.title, nowPlaying.posterResId) {
        // A non-null poster URL takes the streaming path and returns early, so the
        // installed-player lookup below never runs for it.
        val url2 = nowPlaying.nextId.posterUrl()
        if (url2 != null) {
            // Streaming next programme: fall back to the channel's brand thumbnail so the
            // card is never a flat colour when a really-next-showing poster is missing.
            val channelFallback = (nowPlaying.nextChannel as? com.taldeno.gameday.data.ChannelSource.Free)
                ?.let { FreeSportsChannels.find(it.channelKey)?.imageUrl }
            // The "mb-" prefix keeps these cache keys apart from the "strip-" keys of the lookup
            // path. For a nextId that prints as 42, the key is "mb-42". With a channel image
            // found, expandedWatch is "channelart-42". Without one, both expanded fields are null.
            show = ShowPoster(
                title = nowPlaying.nextTitle,
                cacheKey = "mb-${nowPlaying.nextId}",
                url = url2,
                expandedWatch = if (channelFallback != null) "channelart-${nowPlaying.nextId}" else null,
                expandedUrl = channelFallback,
            )
            return@LaunchedEffect
        }

        // Reached only when there is no direct poster URL. The installed player apps decide which
        // package feeds the metadata lookup.
        val results = AppGraph.installedPlayerApps(context)
        // Copied into a local val so that the `is` check below can smart-cast it for the
        // packageName read inside the lambda.
        val channel = nowPlaying.nextChannel
        // For a Customised channel this picks the app whose appName equals the channel's
        // packageName. A miss gives index -1, `getOrNull` returns null and the first app is used
        // instead. With no installed apps, `player` is null.
        val player = results.getOrNull(
            if (channel is com.taldeno.gameday.data.ChannelSource.Customised) results.indexOfFirst { player -> player.appName == channel.packageName } else 0,
        ) ?: results.firstOrNull()
        // Only "PLEX-" ids get channel graphics and Plex art. Any other Exact result uses its
        // plain poster.
        show = when (
            val resolved = AppGraph.app.meta.resolveShow(
                nowOn = NowOn(
                    title = nowPlaying.nextTitle,
                    packageNameForStrip = player?.packageName,
                ).copy(imageUrl = nowPlaying.nextImageUrl),
                playerPackage = player?.packageName,
            )
        ) {
            is Show.Exact -> ShowPoster(
                title = nowPlaying.nextTitle,
                cacheKey = "strip-${resolved.id}",
                expandedWatch = resolved.channelGraphic.takeIf { resolved.id.startsWith("PLEX-") },
                expandedUrl = resolved.channelGraphic.takeIf { resolved.id.startsWith("PLEX-") },
                url = if (resolved.id.startsWith("PLEX-")) AppGraph.app.plexRepo.artForGuideId(resolved.id) ?: resolved.poster else resolved.poster,
            )

            is Show.Unresolved -> ShowPoster(
                title = nowPlaying.nextTitle,
                cacheKey = "strip-" + nowPlaying.nextTitle.lowercase(),
                showInitials = true,
                initials = resolved.initials,
                artColorIndex = resolved.hue,
            )

            // With no resolved show, the card keeps only the title. PosterThumb then gets a null
            // key and URL and works from the title alone.
            null -> ShowPoster(nowPlaying.nextTitle)
        }
    }
    // The thumbnail has a fixed 124 by 72 dp size, with 16 dp between items and 32 dp kept clear
    // at the right end.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(end = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `show` is null until the effect assigns it. In that window the thumb falls back to the
        // next title, the "GD" initials and colour index 0.
        PosterThumb(
            posterKey = show?.cacheKey,
            url = show?.url,
            fallback = show?.title ?: nowPlaying.nextTitle,
            showInitials = show?.showInitials ?: false,
            initials = show?.initials ?: "GD",
            artColorIndex = show?.artColorIndex ?: 0,
            modifier = Modifier.width(124.dp).height(72.dp).clip(RoundedCornerShape(8.dp)),
        )
        // Weight 1 lets this column take the width left after the thumbnail and any pill. A long
        // title therefore shrinks here instead of pushing the pill off the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = "UP NEXT",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = GameDayColors.Accent,
                letterSpacing = 1.5.sp,
            )
            // Kept to one line with an ellipsis, since the weighted column bounds its width.
            Text(
                text = nowPlaying.nextTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = GameDayColors.TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = nowPlaying.nextTime,
                fontSize = 13.sp,
                color = GameDayColors.TextSecondary,
            )
        }
        // With no genre, the row ends after the text column and no space is kept for a pill.
        if (nowPlaying.genre != null) {
            SecondaryPill(nowPlaying.genre)
        }
    }
}


/**
 * One entry of an upcoming list: time and window text, a live flag, an optional Match, a
 * sportGlyph number, and an emptyLabel that defaults to null.
 */
private data class UpcomingItem(
    val time: String,
    val window: String,
    val live: Boolean,
    val match: Match?,
    val sportGlyph: Int,
    val emptyLabel: String? = null,
)
